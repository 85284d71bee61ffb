// Stands in for the platform's LogConfigurationStruct.
package org.fenlario.log;

public class LogConfigurationStruct {
    private String uuid;
    private String configuration;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }
}
