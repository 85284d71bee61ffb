// Stands in for the platform's AbstractLocalExternalService: a service that runs as a process on this node.
package org.fenlario.core.externalservice;

import org.fenlario.utils.Utils;
import org.fenlario.utils.logging.CLogger;

public abstract class AbstractLocalExternalService implements ExternalService {
    protected static final CLogger logger = Utils.getLogger(AbstractLocalExternalService.class);

    protected ProcessFinder processFinder = new ProcessFinder();

    protected abstract String[] getCommandLineKeywords();

    public Integer getPID() {
        return processFinder.findByCommandLineKeywords(getCommandLineKeywords());
    }

    @Override
    public void restart() {
        stop();
        start();
    }

    @Override
    public String getServiceType() {
        return getClass().getSimpleName();
    }

    @Override
    public void externalConfig(String type) {
    }
}
