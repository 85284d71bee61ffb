/*
 * Runs the ZSExporter binary as a local systemd service. start skips LoongArch64 hosts and a
 * process that is already running. Otherwise it writes the unit file, then restarts the unit. stop
 * and restart go through the parent's sysctl helper with this unit's name. isAlive depends on the
 * parent finding a PID whose command line contains the binary path.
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
 * preConstruction makes Spring inject fields before the constructor runs, which covers instances
 * the factory creates with new.
 */
@Configurable(preConstruction = true, autowire = Autowire.BY_TYPE)
public class ZSExporterServerImpl extends AbstractLocalExternalSystemdService implements ZSExporterServer {

    private static final CLogger logger = Utils.getLogger(ZSExporterServerImpl.class);

    ExternalServiceCapabilities capabilities;

    public ZSExporterServerImpl() {
        // Config reload is reported as unsupported, and this value never changes afterwards.
        capabilities = ExternalServiceCapabilitiesBuilder.build().reloadConfig(false);
    }

    @Override
    public String getName() {
        return String.format("zs-exporter-server-on-management-node-%s", Platform.getManagementServerIp());
    }

    @Override
    public String getSystemdServiceName() {
        return "zstack_service_exporter.service";
    }

    @Override
    protected String[] getCommandLineKeywords() {
        return new String[]{ExporterConstant.ZS_EXPORTER_BIN_PATH};
    }

    @Override
    public void start() {
        if (OSArchitecture.getCurrent() == OSArchitecture.LOONGARCH64) {
            return;
        }

        if (isAlive()) {
            return;
        }

        // The unit file path must match getSystemdServiceName, or the restart would not use this
        // file.
        ExporterServiceUnitConfig.prepareServiceFile(ExporterServiceUnitConfig.makeZSExporterServiceUnitConfig(),
                "/lib/systemd/system/zstack_service_exporter.service");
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
        // Because start exits early when a PID is found, reload does nothing while the exporter
        // runs.
        start();
    }

    @Override
    public void restart() {
        sysctl("restart");
    }
}
