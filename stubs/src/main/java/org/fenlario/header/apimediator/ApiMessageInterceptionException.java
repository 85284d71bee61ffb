// Stands in for the platform's ApiMessageInterceptionException.
package org.fenlario.header.apimediator;

import org.fenlario.header.errorcode.ErrorCode;

public class ApiMessageInterceptionException extends RuntimeException {
    public ApiMessageInterceptionException(ErrorCode error) {
        super(error.toString());
    }
}
