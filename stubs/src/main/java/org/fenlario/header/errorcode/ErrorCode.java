// Stands in for the platform's ErrorCode.
package org.fenlario.header.errorcode;

public class ErrorCode {
    private final String code;
    private final String details;

    public ErrorCode(String code, String details) {
        this.code = code;
        this.details = details;
    }

    public String getDetails() {
        return details;
    }

    @Override
    public String toString() {
        return String.format("ErrorCode[code: %s, details: %s]", code, details);
    }
}
