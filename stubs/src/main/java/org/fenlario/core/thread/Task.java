// Stands in for the platform's Task: a named unit of work for the thread pool.
package org.fenlario.core.thread;

public interface Task<T> {
    String getName();

    T call() throws Exception;
}
