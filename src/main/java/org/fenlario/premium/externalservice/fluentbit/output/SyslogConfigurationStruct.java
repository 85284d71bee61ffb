/*
 * Syslog output settings: inherited ConfigurationStruct fields plus mode, which
 * SyslogProxyFactory.validate requires non-null.
 */
package org.fenlario.premium.externalservice.fluentbit.output;

public class SyslogConfigurationStruct extends ConfigurationStruct {
    String mode;

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}
