/*
 * Hooks the process exporter into the external service framework. On start it gets the service
 * instance from the manager, keyed by the service's node-specific name, and starts it. Unit-test
 * mode and a missing install both skip startup and still report success.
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

public class ProcessExporterFactory implements ExternalServiceFactory, Component {
    protected final static CLogger logger = Utils.getLogger(ProcessExporterFactory.class);

    /**
     * This string is what getExternalServiceType returns and what the log message prints.
     */
    public final static ExternalServiceType type = new ExternalServiceType("ProcessExporter");

    @Autowired
    private ExternalServiceManager manager;

    private ProcessExporterServer instance;

    @Override
    public String getExternalServiceType() {
        return type.toString();
    }

    @Override
    public boolean start() {
        if (CoreGlobalProperty.UNIT_TEST_ON) {
            return true;
        }

        if (!ExporterConstant.isProcessExporterInstalled()) {
            logger.debug(String.format("%s is not installed", getExternalServiceType()));
            return true;
        }

        // A temporary impl is built only to compute the key name. The constructor reference lets
        // the manager create an instance when it needs one.
        instance = (ProcessExporterServer) manager.getService(new ProcessExporterServerImpl().getName(), ProcessExporterServerImpl::new);
        if (instance != null) {
            instance.start();
        }
        return true;
    }

    @Override
    public boolean stop() {
        // Reports success without stopping the instance.
        return true;
    }
}
