// Stands in for the platform's log categories.
package org.fenlario.log.server;

public enum LogCategory {
    PlatformOperationLog
}
