// Stands in for the platform's ThreadFacade: a thread pool.
package org.fenlario.core.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.fenlario.utils.Utils;
import org.fenlario.utils.logging.CLogger;

public class ThreadFacade {
    private static final CLogger logger = Utils.getLogger(ThreadFacade.class);

    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    public <T> Future<T> submit(Task<T> task) {
        return pool.submit(() -> {
            try {
                return task.call();
            } catch (Exception e) {
                logger.warn(String.format("task[%s] failed: %s", task.getName(), e.getMessage()), e);
                throw e;
            }
        });
    }
}
