// Stands in for the platform's ExternalServiceCapabilities.
package org.fenlario.header.core.external.service;

public class ExternalServiceCapabilities {
    private boolean reloadConfig;

    public ExternalServiceCapabilities reloadConfig(boolean reloadConfig) {
        this.reloadConfig = reloadConfig;
        return this;
    }
}
