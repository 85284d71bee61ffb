/*
 * Hooks the ZSExporter into the external service framework. On start it asks the manager for the
 * instance keyed by its node-specific name and starts it. Unit-test mode and a missing install
 * both skip startup while still returning true.
 */
package org.fenlario.premium.externalservice.exporter;

import org.springframework.beans.factory.annotation.Autowired;
import org.fenlario.core.CoreGlobalProperty;
import org.fenlario.core.externalservice.ExternalServiceFactory;
import org.fenlario.core.externalservice.ExternalServiceManager;
import org.fenlario.core.externalservice.ExternalServiceType;
import org.fenlario.header.Component;
import org.fenlario.header.core.external.service.ExporterConstant;
import org.fenlario.utils.Utils;
import org.fenlario.utils.logging.CLogger;

public class ZSExporterFactory implements ExternalServiceFactory, Component {
    protected final static CLogger logger = Utils.getLogger(ZSExporterFactory.class);

    /**
     * Returned by getExternalServiceType and printed in the not-installed log line.
     */
    public final static ExternalServiceType type = new ExternalServiceType("ZSExporter");

    @Autowired
    private ExternalServiceManager manager;

    private ZSExporterServer instance;

    @Override
    public String getExternalServiceType() {
        return type.toString();
    }

    @Override
    public boolean start() {
        if (CoreGlobalProperty.UNIT_TEST_ON) {
            return true;
        }

        if (!ExporterConstant.isZSExporterInstalled()) {
            logger.debug(String.format("%s is not installed", getExternalServiceType()));
            return true;
        }

        // The throwaway impl only supplies the key name. The constructor reference lets the
        // manager build the instance.
        instance = (ZSExporterServer) manager.getService(new ZSExporterServerImpl().getName(), ZSExporterServerImpl::new);
        if (instance != null) {
            instance.start();
        }
        return true;
    }

    @Override
    public boolean stop() {
        // Returns true without touching the instance.
        return true;
    }

}
