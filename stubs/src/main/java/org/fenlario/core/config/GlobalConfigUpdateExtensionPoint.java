// Stands in for the platform's extension called after a global config is updated.
package org.fenlario.core.config;

public interface GlobalConfigUpdateExtensionPoint {
    void updateGlobalConfig(GlobalConfig oldConfig, GlobalConfig newConfig);
}
