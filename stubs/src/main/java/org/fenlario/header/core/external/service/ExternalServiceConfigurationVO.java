// Stands in for the platform's ExternalServiceConfigurationVO.
package org.fenlario.header.core.external.service;

import org.fenlario.header.vo.ResourceVO;

public class ExternalServiceConfigurationVO extends ResourceVO {
    private String serviceType;
    private String configuration;

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }
}
