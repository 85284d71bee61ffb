// Stands in for the platform's LocalServiceUnitConfig: a service's config and unit, path and content.
package org.fenlario.core.externalservice;

public class LocalServiceUnitConfig {
    private String configFilePath;
    private String configFileContent;
    private String serviceUnitPath;
    private String serviceUnitContent;

    public String getConfigFilePath() {
        return configFilePath;
    }

    public void setConfigFilePath(String configFilePath) {
        this.configFilePath = configFilePath;
    }

    public String getConfigFileContent() {
        return configFileContent;
    }

    public void setConfigFileContent(String configFileContent) {
        this.configFileContent = configFileContent;
    }

    public String getServiceUnitPath() {
        return serviceUnitPath;
    }

    public void setServiceUnitPath(String serviceUnitPath) {
        this.serviceUnitPath = serviceUnitPath;
    }

    public String getServiceUnitContent() {
        return serviceUnitContent;
    }

    public void setServiceUnitContent(String serviceUnitContent) {
        this.serviceUnitContent = serviceUnitContent;
    }
}
