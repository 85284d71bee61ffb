// Stands in for the platform's AbstractLocalExternalSystemdService: a local service run as a systemd unit.
package org.fenlario.core.externalservice;

import org.fenlario.utils.Bash;

public abstract class AbstractLocalExternalSystemdService extends AbstractLocalExternalService {
    public abstract String getSystemdServiceName();

    protected void sysctl(String ctl) {
        new Bash() {
            @Override
            protected void scripts() {
                setE();
                run("systemctl %s %s", ctl, getSystemdServiceName());
            }
        }.execute();
    }

    @Override
    public void restart() {
        sysctl("restart");
    }
}
