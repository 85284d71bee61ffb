// Stands in for the platform's Retry: repeats call() for about 55 s while it throws a listed exception.
package org.fenlario.core.retry;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.fenlario.header.exception.CloudRuntimeException;

public abstract class Retry<T> {
    private static final long TIMEOUT_MS = TimeUnit.SECONDS.toMillis(55);
    private static final long INTERVAL_MS = 1000;

    protected abstract T call();

    protected boolean onFailure(Throwable t) {
        return true;
    }

    public T run() {
        Class<? extends Throwable>[] retryOn = retryOn();
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            try {
                return call();
            } catch (RuntimeException e) {
                if (Arrays.stream(retryOn).noneMatch(c -> c.isInstance(e))) {
                    throw e;
                }
                if (System.currentTimeMillis() + INTERVAL_MS > deadline) {
                    if (onFailure(e)) {
                        throw e;
                    }
                    return null;
                }
            }
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new CloudRuntimeException("interrupted while retrying", e);
            }
        }
    }

    private Class<? extends Throwable>[] retryOn() {
        try {
            RetryCondition cond = getClass().getDeclaredMethod("call").getAnnotation(RetryCondition.class);
            return cond == null ? new Class[0] : cond.onExceptions();
        } catch (NoSuchMethodException e) {
            return new Class[0];
        }
    }
}
