// Stands in for the platform's ExternalService.
package org.fenlario.core.externalservice;

import org.fenlario.header.core.external.service.ExternalServiceCapabilities;

public interface ExternalService {
    String getName();

    void start();

    void stop();

    void restart();

    void reload();

    boolean isAlive();

    ExternalServiceCapabilities getExternalServiceCapabilities();

    String getServiceType();

    void externalConfig(String type);
}
