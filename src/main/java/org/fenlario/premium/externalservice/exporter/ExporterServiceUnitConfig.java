/*
 * Builds the text of a systemd unit file for an exporter binary and installs it through a shell
 * script. The generic builder takes the binary, config and log paths plus the flag name that
 * passes the config path, and the two wrappers supply these values for each exporter.
 * prepareServiceFile writes the text, fixes permissions and ownership, and reloads systemd.
 * Callers must run it before restarting the unit so that systemd sees the new file.
 */
package org.fenlario.premium.externalservice.exporter;

import org.fenlario.header.core.external.service.ExporterConstant;
import org.fenlario.utils.Bash;
import org.fenlario.utils.Utils;
import org.fenlario.utils.logging.CLogger;

public class ExporterServiceUnitConfig {
    private static final CLogger logger = Utils.getLogger(ExporterServiceUnitConfig.class);

    /**
     * Example: binPath /opt/x, configOption -config.path and configPath /etc/x.yml give
     * "ExecStart=/opt/x -config.path=/etc/x.yml". ExecStop kills processes whose full command line
     * contains binPath. Stdout and stderr go to the same log file. Restart=always with
     * RestartSec=30s relaunches the process 30 seconds after any exit.
     */
    public static String makeServiceUnitConfig(String binPath,
                                               String configPath,
                                               String logPath,
                                               String configOption) {
        return "[Unit]\n" +
                "Description=prometheus zstack_service_exporter\n" +
                "After=network.target\n\n" +
                "[Service]\n" +
                "Type=simple\n" +
                "Environment=\"GOMAXPROCS=1\"\n" +
                String.format("ExecStart=%s %s=%s\n", binPath, configOption, configPath) +
                String.format("ExecStop=/bin/sh -c 'pkill -TERM -f %s'\n", binPath) +
                String.format("StandardOutput=file:%s\n", logPath) +
                String.format("StandardError=file:%s\n\n", logPath) +
                "MemoryLimit=1G\n\n" +
                "Restart=always\n" +
                "RestartSec=30s\n" +
                "[Install]\n" +
                "WantedBy=multi-user.target\n";
    }

    /**
     * The process exporter reads its config through "-config.path".
     */
    public static String makeProcessExporterServiceUnitConfig() {
        return makeServiceUnitConfig(ExporterConstant.PROCESS_EXPORTER_BIN_PATH,
                ExporterConstant.PROCESS_EXPORTER_CONFIG_PATH,
                "/var/log/zstack/process_exporter.log",
                "-config.path");
    }

    /**
     * This exporter uses "-config.file" rather than "-config.path".
     */
    public static String makeZSExporterServiceUnitConfig() {
        return makeServiceUnitConfig(ExporterConstant.ZS_EXPORTER_BIN_PATH,
                ExporterConstant.ZS_EXPORTER_CONFIG_PATH,
                "/var/log/zstack/zstack_service_exporter.log",
                "-config.file");
    }

    /**
     * The single quote in the ExecStop line becomes '\'' so that inside echo '...' the shell
     * closes the quote, emits a literal quote and reopens it.
     */
    public static void prepareServiceFile(String serviceUnitConfig, String servicePath) {
        new Bash() {
            @Override
            protected void scripts() {
                setE();
                // The file is chowned to the account running the JVM.
                String username = System.getProperty("user.name");
                run("touch %s", servicePath);
                // The file is locked to 600 while it is written and opened to 644 only after
                // chown.
                run("chmod 600 %s", servicePath);
                // escape single quotes so the quoting inside the unit file survives the shell
                run("echo '%s' > %s", serviceUnitConfig.replace("'", "'\\''"), servicePath);
                run("chown %s:%s %s", username, username, servicePath);
                run("chmod 644 %s", servicePath);
                // Makes systemd reread unit files so the caller's following restart uses this
                // content.
                run("systemctl daemon-reload");
            }
        }.execute();
    }
}
