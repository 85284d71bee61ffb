// Stands in for the platform's ReturnValueCompletion.
package org.fenlario.header.core;

import org.fenlario.header.errorcode.ErrorCode;

public abstract class ReturnValueCompletion<T> {
    public abstract void success(T returnValue);

    public abstract void fail(ErrorCode errorCode);
}
