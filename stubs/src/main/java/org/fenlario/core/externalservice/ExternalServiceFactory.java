// Stands in for the platform's ExternalServiceFactory.
package org.fenlario.core.externalservice;

public interface ExternalServiceFactory {
    String getExternalServiceType();
}
