// Stands in for the platform's OperationFailureException.
package org.fenlario.header.errorcode;

public class OperationFailureException extends RuntimeException {
    public OperationFailureException(ErrorCode errorCode) {
        super(errorCode.toString());
    }
}
