/*
 * Connects the marketplace server to the external-service framework and to the query layer.
 * start() fetches or creates the server instance through ExternalServiceManager and installs a
 * port-change listener that reloads it. Once the management node is ready, a
 * MarketPlaceServerStartTask is submitted to ThreadFacade to launch the process, so start() must
 * have filled marketplaceInstance before that task runs. Each lifecycle hook returns early when
 * unit tests run without the simulator or when the server binary is absent. The class also turns
 * the marketplace:true or marketplace:false filter into a query condition.
 */
package org.fenlario.premium.externalservice.marketplace;

import org.springframework.beans.factory.annotation.Autowired;
import org.fenlario.core.CoreGlobalProperty;
import org.fenlario.core.Platform;
import org.fenlario.core.externalservice.ExternalServiceFactory;
import org.fenlario.core.externalservice.ExternalServiceManager;
import org.fenlario.core.externalservice.ExternalServiceType;
import org.fenlario.core.thread.ThreadFacade;
import org.fenlario.header.Component;
import org.fenlario.header.errorcode.OperationFailureException;
import org.fenlario.header.managementnode.ManagementNodeReadyExtensionPoint;
import org.fenlario.header.query.QueryBelongFilter;
import org.fenlario.utils.Utils;
import org.fenlario.utils.logging.CLogger;

public class MarketPlaceServerFactory implements ExternalServiceFactory, Component, ManagementNodeReadyExtensionPoint, QueryBelongFilter {
    /**
     * Single shared type value; getExternalServiceType() returns its string form.
     */
    public static final ExternalServiceType type = new ExternalServiceType("MarketPlaceServer");
    private static final CLogger logger = Utils.getLogger(MarketPlaceServerFactory.class);
    @Autowired
    private ExternalServiceManager manager;
    @Autowired
    protected ThreadFacade thdf;
    /**
     * Set only by start(); read by the port listener, by stop() and by the start task.
     */
    MarketPlaceServer marketplaceInstance;

    @Override
    public String getExternalServiceType() {
        return type.toString();
    }

    @Override
    public void managementNodeReady() {
        if (CoreGlobalProperty.UNIT_TEST_ON && !Platform.isSimulatorOn()) {
            return;
        }

        if (!MarketPlaceServiceUnitConfig.isInstalled()) {
            logger.warn("MarketPlaceServer is not installed");
            return;
        }

        thdf.submit(new MarketPlaceServerStartTask(this));
    }

    @Override
    public boolean start() {
        if (CoreGlobalProperty.UNIT_TEST_ON && !Platform.isSimulatorOn()) {
            return true;
        }

        if (!MarketPlaceServiceUnitConfig.isInstalled()) {
            return true;
        }

        // The name of a throwaway MarketPlaceServerImpl serves as the lookup key, so one instance
        // is kept per management node IP; the constructor reference builds it when none exists
        // yet.
        marketplaceInstance = (MarketPlaceServer) manager.getService(new MarketPlaceServerImpl().getName(), MarketPlaceServerImpl::new);

        // Any port change reloads the server, which rewrites config.yml with the new port and
        // restarts the systemd unit.
        MarketPlaceServerGlobalConfig.MARKET_PLACE_SERVER_PORT.installUpdateExtension((oldConfig, newConfig) -> {
            logger.debug(String.format("%s change from %s to %s, restart market place server",
                    oldConfig.getCanonicalName(), oldConfig.value(), newConfig.value()));
            marketplaceInstance.reload();
        });

        return true;
    }

    @Override
    public boolean stop() {
        if (CoreGlobalProperty.UNIT_TEST_ON && !Platform.isSimulatorOn()) {
            return true;
        }

        if (!MarketPlaceServiceUnitConfig.isInstalled()) {
            return true;
        }

        marketplaceInstance.stop();
        return true;
    }

    @Override
    public String filterName() {
        return "marketplace";
    }

    @Override
    public String convertFilterNameToZQL(String filterName) {
        // Example: "marketplace:false" splits into "marketplace" and "false" and yields not has
        // ('marketplace::true'); any second part other than true or false is rejected.
        String[] ss = filterName.split(":");
        if ("true".equals(ss[1])) {
            return "has ('marketplace::true')";
        } else if ("false".equals(ss[1])) {
            return "not has ('marketplace::true')";
        } else {
            throw new OperationFailureException(Platform.argerr("[marketplace] filterName must be marketplace:true or marketplace:false"));
        }
    }
}
