package org.fenlario.premium.externalservice.fluentbit.output;

/**
 * Elasticsearch output settings; index must be non-empty, user and password come as a pair.
 */
public class ElasticsearchConfigurationStruct extends ConfigurationStruct {
    String index;
    String httpUser;
    String httpPassword;
    String tls;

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
