// Stands in for the platform's OSArchitecture.
package org.fenlario.header.os;

public enum OSArchitecture {
    X86_64,
    AARCH64,
    LOONGARCH64,
    OTHER;

    public static OSArchitecture getCurrent() {
        switch (System.getProperty("os.arch")) {
            case "amd64":
            case "x86_64":
                return X86_64;
            case "aarch64":
                return AARCH64;
            case "loongarch64":
                return LOONGARCH64;
            default:
                return OTHER;
        }
    }
}
