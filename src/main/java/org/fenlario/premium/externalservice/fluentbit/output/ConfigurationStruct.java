/*
 * Holds the host and port, each with a getter and setter; both fields are package-private, so
 * same-package subclasses can also set them directly.
 */
package org.fenlario.premium.externalservice.fluentbit.output;

/**
 * Host and port shared by every output's configuration.
 */
public class ConfigurationStruct {
    String host;
    Integer port;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }
}
