// Stands in for the platform's TimeUtils.
package org.fenlario.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class TimeUtils {
    public static boolean loopExecuteUntilTimeoutIgnoreException(long timeout, long interval, TimeUnit unit, Callable<Boolean> check) {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (true) {
            try {
                if (Boolean.TRUE.equals(check.call())) {
                    return true;
                }
            } catch (Exception ignored) {
                // an exception counts as a failed check
            }
            if (System.nanoTime() >= deadline) {
                return false;
            }
            try {
                unit.sleep(interval);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
