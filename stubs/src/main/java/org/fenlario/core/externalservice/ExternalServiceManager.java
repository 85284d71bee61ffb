// Stands in for the platform's ExternalServiceManager: keeps one service per name.
package org.fenlario.core.externalservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class ExternalServiceManager {
    @Autowired
    private ApplicationContext context;

    private final Map<String, ExternalService> services = new ConcurrentHashMap<>();

    public ExternalService getService(String name, Supplier<ExternalService> supplier) {
        return services.computeIfAbsent(name, n -> {
            ExternalService service = supplier.get();
            // the platform weaves @Configurable classes; here the fields are filled on creation
            context.getAutowireCapableBeanFactory().autowireBean(service);
            return service;
        });
    }
}
