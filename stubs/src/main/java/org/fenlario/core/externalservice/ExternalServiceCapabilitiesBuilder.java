// Stands in for the platform's ExternalServiceCapabilitiesBuilder.
package org.fenlario.core.externalservice;

import org.fenlario.header.core.external.service.ExternalServiceCapabilities;

public class ExternalServiceCapabilitiesBuilder {
    public static ExternalServiceCapabilities build() {
        return new ExternalServiceCapabilities();
    }
}
