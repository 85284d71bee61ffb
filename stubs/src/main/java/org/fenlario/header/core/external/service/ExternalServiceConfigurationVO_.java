// Stands in for the platform's ExternalServiceConfigurationVO attribute names.
package org.fenlario.header.core.external.service;

import org.fenlario.header.vo.ResourceVO_;

public class ExternalServiceConfigurationVO_ extends ResourceVO_ {
    public static final String serviceType = "serviceType";
}
