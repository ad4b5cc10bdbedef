package com.dormevan.launcher.util;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import org.slf4j.LoggerFactory;

public class LogWrapper {
	/**
	 * Caller details are static, so every LogWrapper instance shares them and each log call
	 * overwrites them.
	 */
	static String fileName;
	static String methodName;
	static int lineNumber;
	
	static ch.qos.logback.core.rolling.RollingFileAppender<ch.qos.logback.classic.spi.ILoggingEvent> fileAppender;
	
	/**
	 * This attaches a logcat appender and a rolling file appender to the root logger and lets
	 * every level through.
	 */
	public synchronized static void initLogging(String fileName) {
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		context.reset();
		
		ch.qos.logback.classic.encoder.PatternLayoutEncoder encoder = new ch.qos.logback.classic.encoder.PatternLayoutEncoder();
	    encoder.setContext(context);
	    encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{} - %msg%n");
	    encoder.start();
	    
	    fileAppender = new ch.qos.logback.core.rolling.RollingFileAppender<ch.qos.logback.classic.spi.ILoggingEvent>();
	    fileAppender.setContext(context);
	    fileAppender.setFile(fileName);
	    
	    ch.qos.logback.core.rolling.FixedWindowRollingPolicy logPolicy = new ch.qos.logback.core.rolling.FixedWindowRollingPolicy();
	    logPolicy.setContext(context);
	    logPolicy.setFileNamePattern(fileName + ".%i");
	    logPolicy.setMaxIndex(1);
	    logPolicy.setParent(fileAppender);
	    logPolicy.start();
	    
	    ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy<ch.qos.logback.classic.spi.ILoggingEvent> triggerPolicy = new ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy<ch.qos.logback.classic.spi.ILoggingEvent>();
	    triggerPolicy.setMaxFileSize("5MB");
	    triggerPolicy.start();
	    
	    fileAppender.setEncoder(encoder);
	    fileAppender.setRollingPolicy(logPolicy);
	    fileAppender.setTriggeringPolicy(triggerPolicy);
	    fileAppender.start();
		
		ch.qos.logback.classic.encoder.PatternLayoutEncoder encoder1 = new ch.qos.logback.classic.encoder.PatternLayoutEncoder();
	    encoder1.setContext(context);
	    encoder1.setPattern("%msg%n");
	    encoder1.start();
	    
	    ch.qos.logback.classic.android.LogcatAppender out = new ch.qos.logback.classic.android.LogcatAppender();
	    out.setContext(context);
	    out.setEncoder(encoder1);
	    out.start();
	    
	    // The appenders go on the root logger, so every class logger made through getLogger writes
	    // to both logcat and the file.
	    Logger rootLg = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
	    rootLg.addAppender(out);
	    rootLg.addAppender(fileAppender);
	    rootLg.setLevel(Level.ALL);
	}
	
	private String className;
	private Logger logger = null;
	
	/**
	 * This prefixes the caller that recordCaller stored, e.g. "[onCreate:42]started".
	 */
	private static String formatMessage(String msg) {
		return new StringBuffer().append("[").append(methodName).append(":")
				.append(lineNumber).append("]").append(msg).toString();
	}
	
	private LogWrapper(Class<?> clazz) {
		this.className = clazz.getSimpleName();
		logger = (Logger) LoggerFactory.getLogger(clazz);
	}
	
	/**
	 * stack[0] is the public log method that created the Throwable, so stack[1] is its caller.
	 * Calling recordCaller from a deeper helper would record the wrong frame.
	 */
	private static void recordCaller(StackTraceElement[] stack) {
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
		
		// The message is the simple class name, and the stack trace comes from throwable.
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
		
		// Only the caller prefix is added, and the logger still fills the {} placeholders in
		// format from arguments.
		String msg = formatMessage(format);
		logger.debug(msg, arguments);
	}
	
	public static LogWrapper getLogger(Class<?> clazz) {
		return new LogWrapper(clazz);
	}
}
