/*
 * Wraps logback loggers so that each message is prefixed with the calling method and line.
 * initLogging resets the shared logging context and attaches a rolling file appender and a logcat
 * appender to the root logger. Each LogWrapper then logs through a logger for its own class. Every
 * log call records its caller from a fresh stack trace into static fields shared by all instances,
 * and formatMessage reads these fields back.
 */
package com.dormevan.launcher.util;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;

import org.slf4j.LoggerFactory;

public class LogWrapper {
	static String fileName;
	static String methodName;
	static int lineNumber;
	
	static RollingFileAppender<ILoggingEvent> fileAppender;
	
	public synchronized static void initLogging(String fileName) {
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		// reset drops any appenders and settings already in the context, so calling this again
		// replaces the outputs rather than adding to them.
		context.reset();
		
		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
	    encoder.setContext(context);
	    encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{} - %msg%n");
	    encoder.start();
	    
	    fileAppender = new RollingFileAppender<ILoggingEvent>();
	    fileAppender.setContext(context);
	    fileAppender.setFile(fileName);
	    
	    FixedWindowRollingPolicy logPolicy = new FixedWindowRollingPolicy();
	    logPolicy.setContext(context);
	    // With a max index of 1, only one archive, fileName + ".1", is kept, and each roll
	    // overwrites it.
	    logPolicy.setFileNamePattern(fileName + ".%i");
	    logPolicy.setMaxIndex(1);
	    logPolicy.setParent(fileAppender);
	    logPolicy.start();
	    
	    SizeBasedTriggeringPolicy<ILoggingEvent> triggerPolicy = new SizeBasedTriggeringPolicy<ILoggingEvent>();
	    triggerPolicy.setMaxFileSize("5MB");
	    triggerPolicy.start();
	    
	    fileAppender.setEncoder(encoder);
	    fileAppender.setRollingPolicy(logPolicy);
	    fileAppender.setTriggeringPolicy(triggerPolicy);
	    // The encoder and both policies are started before the appender, because logback
	    // components only work once started.
	    fileAppender.start();
		
		PatternLayoutEncoder logcatEncoder = new PatternLayoutEncoder();
	    logcatEncoder.setContext(context);
	    // Logcat gets only the message text, while time, thread, level and logger name go to the
	    // file alone.
	    logcatEncoder.setPattern("%msg%n");
	    logcatEncoder.start();
	    
	    LogcatAppender logcatAppender = new LogcatAppender();
	    logcatAppender.setContext(context);
	    logcatAppender.setEncoder(logcatEncoder);
	    logcatAppender.start();
	    
	    Logger rootLogger = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
	    rootLogger.addAppender(logcatAppender);
	    rootLogger.addAppender(fileAppender);
	    rootLogger.setLevel(Level.ALL);
	}
	
	private String className;
	private Logger logger = null;
	
	private static String formatMessage(String msg) {
		// Produces "[method:line]msg", for example "[load:42]text".
		return new StringBuffer().append("[").append(methodName).append(":")
				.append(lineNumber).append("]").append(msg).toString();
	}
	
	private LogWrapper(Class<?> clazz) {
		this.className = clazz.getSimpleName();
		logger = (Logger) LoggerFactory.getLogger(clazz);
	}
	
	private static void recordCaller(StackTraceElement[] stack) {
		// Index 0 is the log method that created the Throwable, so index 1 is its caller. This
		// holds only when the trace is built directly in a public log method.
		fileName = stack[1].getFileName();
		methodName = stack[1].getMethodName();
		lineNumber = stack[1].getLineNumber();
	}
	
	public void logError(String string) {
		Throwable throwable = new Throwable();
		StackTraceElement[] stack = throwable.getStackTrace();
		recordCaller(stack);
		
		String msg = formatMessage(string);
		logger.error(msg);
	}
	
	public void logException(Throwable throwable) {
		Throwable t = new Throwable();
		StackTraceElement[] stack = t.getStackTrace();
		recordCaller(stack);
		
		// Logs the class's simple name as the message together with the throwable's stack trace,
		// without the caller prefix.
		logger.error(className, throwable);
	}
	
	public void logDebug(String string) {
		Throwable throwable = new Throwable();
		StackTraceElement[] stack = throwable.getStackTrace();
		recordCaller(stack);
		
		String msg = formatMessage(string);
		logger.debug(msg);
	}
	
	public void logDebugFormat(String format, Object... arguments) {
		Throwable throwable = new Throwable();
		StackTraceElement[] stack = throwable.getStackTrace();
		recordCaller(stack);
		
		String msg = formatMessage(format);
		// Only the format string gets the caller prefix, and the arguments fill SLF4J {}
		// placeholders.
		logger.debug(msg, arguments);
	}
	
	public static LogWrapper getLogger(Class<?> clazz) {
		return new LogWrapper(clazz);
	}
}
