// Stands in for the platform's LogServerStruct.
package org.fenlario.log.server;

public class LogServerStruct {
    private String type;
    private String configuration;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }
}
