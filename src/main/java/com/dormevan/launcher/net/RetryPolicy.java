/*
 * Answers each upstream error with either a timer, whose single tick makes retryWhen subscribe
 * again, or that same error, which ends the chain.
 */
package com.dormevan.launcher.net;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

/**
 * For retryWhen: after an error waits retryDelayMillis and subscribes again, up to maxRetries
 * times (-1: no limit), then passes the error on.
 */
public class RetryPolicy implements Function<Observable<? extends Throwable>, ObservableSource<?>> {
    private final int maxRetries;
    private final long retryDelayMillis;
    private int retryCount = 0;

    public RetryPolicy(int maxRetries, long retryDelayMillis) {
        this.maxRetries = maxRetries;
        this.retryDelayMillis = retryDelayMillis;
    }

    @Override
    public ObservableSource<?> apply(Observable<? extends Throwable> errors) {
        return errors.flatMap(new Function<Throwable, ObservableSource<?>>() {
            @Override
            public ObservableSource<?> apply(Throwable error) {
                // With -1 the count is never advanced, because the test short-circuits. Otherwise
                // the count lives in the instance: RetryPolicy(2, d) retries at counts 0 and 1,
                // fails the third error, and a reused instance keeps counting from where it
                // stopped.
                if (maxRetries == -1 || retryCount++ < maxRetries) {
                    return Observable.timer(retryDelayMillis, TimeUnit.MILLISECONDS);
                }
                return Observable.error(error);
            }
        });
    }
}
