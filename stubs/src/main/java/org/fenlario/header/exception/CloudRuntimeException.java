// Stands in for the platform's CloudRuntimeException.
package org.fenlario.header.exception;

public class CloudRuntimeException extends RuntimeException {
    public CloudRuntimeException(String msg) {
        super(msg);
    }

    public CloudRuntimeException(String msg, Throwable t) {
        super(msg, t);
    }
}
