// Stands in for the platform's ExternalServiceConfigurationInventory.
package org.fenlario.header.core.external.service;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class ExternalServiceConfigurationInventory {
    private String uuid;
    private String serviceType;
    private String configuration;

    public static ExternalServiceConfigurationInventory valueOf(ExternalServiceConfigurationVO vo) {
        ExternalServiceConfigurationInventory inv = new ExternalServiceConfigurationInventory();
        inv.uuid = vo.getUuid();
        inv.serviceType = vo.getServiceType();
        inv.configuration = vo.getConfiguration();
        return inv;
    }

    public static List<ExternalServiceConfigurationInventory> valueOf(Collection<ExternalServiceConfigurationVO> vos, boolean detail) {
        return vos.stream().map(ExternalServiceConfigurationInventory::valueOf).collect(Collectors.toList());
    }

    public String getUuid() {
        return uuid;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getConfiguration() {
        return configuration;
    }
}
