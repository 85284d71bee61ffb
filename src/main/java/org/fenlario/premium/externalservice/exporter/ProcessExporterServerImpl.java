/*
 * Runs the process exporter as a local systemd service. start does nothing on LoongArch64 or when
 * a process is already found. Otherwise it writes the unit file and restarts the unit. stop and
 * restart call the parent's sysctl helper for this class's unit name. Liveness means the parent
 * found a PID by matching the binary path keyword.
 */
package org.fenlario.premium.externalservice.exporter;

import org.springframework.beans.factory.annotation.Autowire;
import org.springframework.beans.factory.annotation.Configurable;
import org.fenlario.core.Platform;
import org.fenlario.core.externalservice.AbstractLocalExternalSystemdService;
import org.fenlario.core.externalservice.ExternalServiceCapabilitiesBuilder;
import org.fenlario.header.core.external.service.ExporterConstant;
import org.fenlario.header.core.external.service.ExternalServiceCapabilities;
import org.fenlario.header.os.OSArchitecture;
import org.fenlario.utils.Utils;
import org.fenlario.utils.logging.CLogger;

/**
 * With preConstruction, Spring injects dependencies before the constructor body runs, so instances
 * created with new, as in the factory, are wired.
 */
@Configurable(preConstruction = true, autowire = Autowire.BY_TYPE)
public class ProcessExporterServerImpl extends AbstractLocalExternalSystemdService implements ProcessExporterServer {

    private static final CLogger logger = Utils.getLogger(ProcessExporterServerImpl.class);

    ExternalServiceCapabilities capabilities;

    public ProcessExporterServerImpl() {
        // Capabilities are fixed here with config reload switched off.
        capabilities = ExternalServiceCapabilitiesBuilder.build().reloadConfig(false);
    }

    @Override
    public String getName() {
        return String.format("process-exporter-server-on-management-node-%s", Platform.getManagementServerIp());
    }

    @Override
    public String getSystemdServiceName() {
        return "process_exporter.service";
    }

    @Override
    protected String[] getCommandLineKeywords() {
        return new String[]{ExporterConstant.PROCESS_EXPORTER_BIN_PATH};
    }

    @Override
    public void start() {
        if (OSArchitecture.getCurrent() == OSArchitecture.LOONGARCH64) {
            return;
        }

        if (isAlive()) {
            return;
        }

        // The written path must match getSystemdServiceName so that sysctl acts on this unit.
        ExporterServiceUnitConfig.prepareServiceFile(ExporterServiceUnitConfig.makeProcessExporterServiceUnitConfig(),
                "/lib/systemd/system/process_exporter.service");
        sysctl("restart");
    }

    @Override
    public void stop() {
        sysctl("stop");
    }

    @Override
    public boolean isAlive() {
        if (getPID() != null) {
            return true;
        }

        return false;
    }

    @Override
    public ExternalServiceCapabilities getExternalServiceCapabilities() {
        return capabilities;
    }

    @Override
    public void reload() {
        // start returns early when a PID exists, so reload only acts when the exporter is down.
        start();
    }

    @Override
    public void restart() {
        sysctl("restart");
    }
}
