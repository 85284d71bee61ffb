package org.fenlario.premium.externalservice.fluentbit.output;

/**
 * Loki output settings; labels must be one key=value pair, user and password come as a pair.
 */
public class LokiConfigurationStruct extends ConfigurationStruct {
    String labels;
    String httpUser;
    String httpPassword;
    String tls;

    public String getLabels() {
        return labels;
    }

    public String getHttpUser() {
        return httpUser;
    }

    public String getHttpPassword() {
        return httpPassword;
    }

    public void setHttpPassword(String httpPassword) {
        this.httpPassword = httpPassword;
    }
}
