// Stands in for the platform's exporter paths.
package org.fenlario.header.core.external.service;

import org.fenlario.utils.path.PathUtil;

public class ExporterConstant {
    public static final String ZS_EXPORTER_BIN_PATH = "/var/lib/zstack/zstack_service_exporter/zstack_service_exporter";
    public static final String ZS_EXPORTER_CONFIG_PATH = "/var/lib/zstack/zstack_service_exporter/config.yml";
    public static final String PROCESS_EXPORTER_BIN_PATH = "/usr/bin/prometheus-process-exporter";
    public static final String PROCESS_EXPORTER_CONFIG_PATH = "/var/lib/zstack/process_exporter/config.yml";

    public static boolean isZSExporterInstalled() {
        return PathUtil.exists(ZS_EXPORTER_BIN_PATH);
    }

    public static boolean isProcessExporterInstalled() {
        return PathUtil.exists(PROCESS_EXPORTER_BIN_PATH);
    }
}
