/*
 * Decides at startup whether the app center service should run on this node, and acts on that
 * decision. On amd64 hosts, start reads the mode property. With "on" it fetches the service from
 * the shared manager, keyed by its name and created on demand, and starts it. With "off" it
 * fetches the same entry and stops it. Any other mode value aborts startup with an exception. stop
 * does nothing, so the service outlives the factory.
 */
package org.fenlario.premium.externalservice.appcenter;

import org.springframework.beans.factory.annotation.Autowired;
import org.fenlario.core.externalservice.ExternalServiceFactory;
import org.fenlario.core.externalservice.ExternalServiceManager;
import org.fenlario.core.externalservice.ExternalServiceType;
import org.fenlario.header.Component;
import org.fenlario.header.core.BypassWhenUnitTest;
import org.fenlario.header.exception.CloudRuntimeException;
import org.fenlario.utils.Utils;
import org.fenlario.utils.logging.CLogger;

public class AppCenterServerFactory implements ExternalServiceFactory, Component {
    protected final static CLogger logger = Utils.getLogger(AppCenterServerFactory.class);

    public final static ExternalServiceType type = new ExternalServiceType("AppCenterServer");

    @Autowired
    private ExternalServiceManager manager;

    private AppCenterServer instance;
    private AppCenterServer needCloseInstance;

    @Override
    public String getExternalServiceType() {
        return type.toString();
    }

    private void startAppCenterServer() {
        instance = (AppCenterServer) manager.getService(new AppCenterServerImpl().getName(), AppCenterServerImpl::new);
    }

    private void closeAppCenterServer() {
        needCloseInstance = (AppCenterServer) manager.getService(new AppCenterServerImpl().getName(), AppCenterServerImpl::new);
    }

    @Override
    @BypassWhenUnitTest
    public boolean start() {
        // Other architectures skip the service entirely but still report success, so startup
        // carries on.
        if (!AppCenterServiceUnitConfig.isSupportedArch())
            return true;

        String mode = AppCenterServerGlobalProperty.APPCENTER_SERVER_MODE;
        switch (mode) {
            case "on":
                startAppCenterServer();
                break;
            case "off":
                closeAppCenterServer();
                break;
            default:
                throw new CloudRuntimeException(String.format("invalid value [%s] of GlobalProperty AppCenter.server.mode has been found!", mode));
        }

        // Stopping and starting are separate steps after the switch, and each is guarded against
        // its field being unset.
        if (needCloseInstance != null) {
            needCloseInstance.stop();
        }

        if (instance != null) {
            instance.start();
        }

        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }
}
