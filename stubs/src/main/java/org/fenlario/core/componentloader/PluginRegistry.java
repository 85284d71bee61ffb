// Stands in for the platform's PluginRegistry: the context's beans of a type.
package org.fenlario.core.componentloader;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class PluginRegistry {
    @Autowired
    private ApplicationContext context;

    public <T> List<T> getExtensionList(Class<T> clazz) {
        return new ArrayList<>(context.getBeansOfType(clazz).values());
    }
}
