/*
 * Runs a fluent-bit log shipper as a systemd unit on the management node, as a locally hosted
 * external service. When isReady is false, start first prepares the host: it creates the main
 * config, secrets, log and external config files with owner and mode set, writes the unit file and
 * reloads systemd. Every start then rebuilds the main config from the PlatformOperationLog log
 * server records and the external config from the stored external service configurations. The unit
 * is restarted and checked through systemctl status only when one of the two config files holds an
 * [OUTPUT] section. The isReady flag, shared by start and reload, makes later starts skip
 * preparation.
 */
package org.fenlario.premium.externalservice.fluentbit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.fenlario.core.CoreGlobalProperty;
import org.fenlario.core.Platform;
import org.fenlario.core.db.Q;
import org.fenlario.core.encrypt.EncryptFacade;
import org.fenlario.core.externalservice.AbstractLocalExternalService;
import org.fenlario.core.externalservice.ExternalServiceCapabilitiesBuilder;
import org.fenlario.core.retry.Retry;
import org.fenlario.core.retry.RetryCondition;
import org.fenlario.header.core.external.service.ExternalServiceCapabilities;
import org.fenlario.header.core.external.service.ExternalServiceConfigurationInventory;
import org.fenlario.header.core.external.service.ExternalServiceConfigurationVO;
import org.fenlario.header.core.external.service.ExternalServiceConfigurationVO_;
import org.fenlario.header.errorcode.ErrorCode;
import org.fenlario.header.errorcode.OperationFailureException;
import org.fenlario.header.exception.CloudRuntimeException;
import org.fenlario.log.server.LogCategory;
import org.fenlario.log.server.LogServerVO;
import org.fenlario.log.server.LogServerVO_;
import org.fenlario.premium.externalservice.fluentbit.output.FluentBitOutputConfigHelper;
import org.fenlario.premium.externalservice.fluentbit.output.OutPutType;
import org.fenlario.utils.Bash;
import org.fenlario.utils.Utils;
import org.fenlario.utils.gson.JSONObjectUtil;
import org.fenlario.utils.logging.CLogger;

public class FluentBitServerImpl extends AbstractLocalExternalService implements FluentBitServer {
    /**
     * Capability flags returned by getExternalServiceCapabilities; reloadConfig is set to false
     * here, while reload itself still runs a full start.
     */
    ExternalServiceCapabilities capabilities = ExternalServiceCapabilitiesBuilder.build()
            .reloadConfig(false);

    /**
     * Set only at the end of a start that succeeds, either with no outputs or after the readiness
     * check passes; while it is false, the next start runs prepare again.
     */
    private boolean isReady = false;

    private final static CLogger logger = Utils.getLogger(FluentBitServerImpl.class);

    /**
     * Injected through the setter; when it is null, password fields in output configurations are
     * passed on as stored, without decryption.
     */
    private EncryptFacade encryptFacade;

    /**
     * Sets the encryption facade used to decrypt sensitive configuration fields
     *
     * @param encryptFacade the encryption facade
     */
    public void setEncryptFacade(EncryptFacade encryptFacade) {
        this.encryptFacade = encryptFacade;
    }

    /**
     * return the fluent-bit server name of the current management node.
     *
     * @return serverName
     */
    @Override
    public String getName() {
        // The management server IP is part of the name, so each management node reports its own
        // server name.
        return String.format("fluentbit-log-server-on-management-node-%s", Platform.getManagementServerIp());
    }

    @Override
    public String getServiceType() {
        return "FluentBitServer";
    }

    public String getSystemdServiceName() {
        return FluentBitServiceUnitConfig.serviceName;
    }

    protected String[] getCommandLineKeywords() {
        // The binary path and the main config path are returned together as this service's
        // command-line keywords.
        return new String[]{FluentBitServiceUnitConfig.binPath, FluentBitServiceUnitConfig.configFilePath};
    }

    @Override
    public void start() {
        if (!isReady) {
            prepare();
        }

        // The main config is written before the external config, so isNeedToStart reads both files
        // in their current state.
        loadFluentBitConfiguration();
        generateExternalConfig(getServiceType());

        // With no [OUTPUT] section in either file there is nothing to ship, so the unit is not
        // restarted and the start still counts as ready; a process that is already running is not
        // stopped here.
        if (!isNeedToStart()) {
            isReady = true;
            return;
        }

        restartServer();

        // A service that does not come up fails the start with the readiness error; isReady stays
        // false, so the next start prepares again.
        ErrorCode errorCode = checkServiceReady();
        if (errorCode != null) {
            throw new OperationFailureException(errorCode);
        }

        isReady = true;
    }

    /**
     * Loads fluent-bit configuration from database and generates config file.
     * This method loads all LogServerVO records with PlatformOperationLog category,
     * parses their configurations, decrypts sensitive fields, and generates output configs.
     */
    private void loadFluentBitConfiguration() {
        // Generate fundamental config [SERVICE] and [INPUT]
        FluentBitServiceUnitConfig.generateFluentBitConfig();

        // Query all PlatformOperationLog records and generate output configs
        List<LogServerVO> logServers = Q.New(LogServerVO.class)
                .eq(LogServerVO_.category, LogCategory.PlatformOperationLog)
                .list();

        // Each record is handled on its own: any exception is logged and only that record is
        // skipped, so one bad record does not keep the others out of the config.
        for (LogServerVO logServer : logServers) {
            try {
                // Parse configuration
                FluentBitConfigurationStruct configStruct = FluentBitConfigurationStruct.fromJson(logServer.getConfiguration());
                // A null struct from fromJson is handled like a missing type, so configStruct is
                // non-null past this check.
                OutPutType outPutType = getOutPutType(configStruct == null ? null : configStruct.getType(), logServer.getUuid());
                if (outPutType == null) {
                    continue;
                }

                String configurationJson = configStruct.getConfiguration();
                // The inner configuration is a second JSON string, parsed here into a raw map of
                // option names to values.
                Map<String, Object> configMap = JSONObjectUtil.toObject(configurationJson, Map.class);

                // Normalize configuration keys
                configMap = FluentBitOutputConfigHelper.normalizeConfiguration(configMap);

                // Decrypt sensitive fields
                if (encryptFacade != null && configMap.containsKey("http_passwd")) {
                    // The value must be a String; any other type raises ClassCastException, and
                    // the catch below then skips the whole record.
                    String encryptedPassword = (String) configMap.get("http_passwd");
                    String decryptedPassword = encryptFacade.decrypt(encryptedPassword);
                    configMap.put("http_passwd", decryptedPassword);
                }

                // Also handle variations of password field names
                if (encryptFacade != null && configMap.containsKey("httpPassword")) {
                    // This check is separate from the http_passwd one, so a map holding both keys
                    // gets each of them decrypted.
                    String encryptedPassword = (String) configMap.get("httpPassword");
                    String decryptedPassword = encryptFacade.decrypt(encryptedPassword);
                    configMap.put("httpPassword", decryptedPassword);
                }

                // Generate output config
                Map<String, Object> outputConfig = FluentBitOutputConfigHelper.makeOutputConfig(
                    outPutType,
                    configMap,
                    logServer.getAccountUuid()
                );

                // Output sections are appended after the SERVICE and INPUT sections written at the
                // top of this method, one per loaded record.
                FluentBitServiceUnitConfig.addSingleFluentBitConfig(outputConfig);

            } catch (Exception e) {
                logger.warn(String.format("failed to load fluent-bit log server[uuid:%s], skip it: %s",
                        logServer.getUuid(), e.getMessage()), e);
            }
        }
    }

    /**
     * valueOf needs the exact constant name, case included. A null or unknown name is logged and
     * yields null, which makes the caller skip that record.
     */
    private OutPutType getOutPutType(String typeName, String logServerUuid) {
        if (typeName == null) {
            logger.warn(String.format("fluent-bit log server[uuid:%s] contains empty output type, skip it", logServerUuid));
            return null;
        }

        try {
            return OutPutType.valueOf(typeName);
        } catch (IllegalArgumentException e) {
            logger.warn(String.format("fluent-bit log server[uuid:%s] contains unknown output type[%s], skip it",
                    logServerUuid, typeName));
            return null;
        }
    }

    private boolean isNeedToStart() {
        // An [OUTPUT] section in either the main file or the external file is enough to require a
        // running service.
        if (FluentBitServiceUnitConfig.checkForSection(FluentBitServiceUnitConfig.configFilePath, "[OUTPUT]") ||
                FluentBitServiceUnitConfig.checkForSection(FluentBitServiceUnitConfig.externalConfigFilePath, "[OUTPUT]")) {
            return true;
        }

        return false;
    }

    private void sysctl(String cmd) {
        new Bash() {
            @Override
            protected void scripts() {
                setE();
                sudoRun("systemctl %s %s", cmd, getSystemdServiceName());
            }
        }.execute();
    }

    @Override
    public void stop() {
        // When no PID is found, nothing is run, so stopping a service that is already down does
        // not call systemctl.
        if (!isAlive()) {
            return;
        }

        sysctl("stop");
    }

    @Override
    public boolean isAlive() {
        // A process counts as alive exactly when getPID finds one.
        if (getPID() != null) {
            return true;
        }
        return false;
    }

    public ExternalServiceCapabilities getExternalServiceCapabilities() {
        return capabilities;
    }

    @Override
    public void reload() {
        // Reload repeats the full start: it rebuilds both configs, restarts if outputs exist and
        // rechecks readiness, throwing on failure.
        start();
    }

    public ErrorCode checkServiceReady() {
        try {
            // Retry runs call again whenever doCheckServiceReady throws CloudRuntimeException; an
            // exception that ends the retrying reaches the catch below.
            new Retry<Void>() {
                @Override
                @RetryCondition(onExceptions = {CloudRuntimeException.class})
                protected Void call() {
                    doCheckServiceReady();
                    logger.info("fluentBit server is ready");
                    return null;
                }

                @Override
                protected boolean onFailure(Throwable t) {
                    logger.error(String.format("fluentBit server not ready in about 55s: %s", t.getMessage()));
                    return true;
                }
            }.run();
        } catch (Exception e) {
            ErrorCode errorCode = null;
            // Text containing both the unit name and "Active:" comes from systemctl status output
            // and is reported as an inactive service. Any other failure is reported with its
            // message attached.
            if (e.getMessage().contains("fluent-bit.service") && e.getMessage().contains("Active:")) {
                errorCode = Platform.argerr("The creation of the log server failed, " +
                        "incorrect newly passed configuration parameters may have caused the Fluent Bit service to be in an inactive state. " +
                        "Please double-check the configuration for accuracy");
            } else {
                errorCode = Platform.argerr("the new configuration has errors, causing service exceptions. " +
                        "Please check configuration params again,Details: %s", e.getMessage());
            }
            logger.error(String.format("The fluent-bit service is not ready %s", e.getMessage()));
            return errorCode;
        }

        // A null result means the service answered systemctl status with exit code 0.
        return null;
    }

    private void doCheckServiceReady() {
        new Bash() {
            @Override
            protected void scripts() {
                // unsetE lets a nonzero status come back as a return code instead of ending the
                // script. Each check makes one restart attempt before it throws.
                unsetE();
                int ret = sudoRun("systemctl status %s", getSystemdServiceName());
                if (ret != 0) {
                    sudoRun("systemctl restart %s", getSystemdServiceName());
                    ret = sudoRun("systemctl status %s", getSystemdServiceName());
                    if (ret != 0) {
                        throw new CloudRuntimeException("fluentbit server is not ready");
                    }
                }
            }
        }.execute();
    }

    public void restartServer() {
        // Under unit tests no systemctl command is run, and start then goes on to its readiness
        // check.
        if (CoreGlobalProperty.UNIT_TEST_ON) {
            return;
        }

        logger.info("start fluentbit server");

        sysctl("restart");

        logger.info("finish to start fluentbit server");
    }

    @Override
    public void externalConfig(String type) {
        // Requests for other service types are logged and ignored, so only this service's
        // configurations are rewritten.
        if (!Objects.equals(type, this.getServiceType())) {
            logger.info(String.format("requested external service type %s not equal to current service type %s, skip", type, this.getServiceType()));
            return;
        }

        // Unlike start, this path restarts without checking for [OUTPUT] sections and without a
        // readiness check.
        generateExternalConfig(type);
        restartServer();
    }

    public void generateExternalConfig(String type) {
        List<ExternalServiceConfigurationVO> vos = Q.New(ExternalServiceConfigurationVO.class).eq(ExternalServiceConfigurationVO_.serviceType, type).list();

        List<ExternalServiceConfigurationInventory> invs = ExternalServiceConfigurationInventory.valueOf(vos, false);
        // Each inventory becomes a map with uuid, serviceType and configuration keys, the form
        // passed to the config generator.
        List<Map<String, Object>> configMaps = invs.stream().map(inv -> {
            Map<String, Object> map = new HashMap<>();
            map.put("uuid", inv.getUuid());
            map.put("serviceType", inv.getServiceType());
            map.put("configuration", inv.getConfiguration());
            return map;
        }).collect(Collectors.toList());

        FluentBitServiceUnitConfig.generateExternalConfig(configMaps);
    }

    private void prepare() {
        new Bash() {
            @Override
            protected void scripts() {
                setE();
                // Every created file is given to the user running the JVM as owner and group.
                String username = System.getProperty("user.name");

                // Create all required files before systemd starts
                // Create main config file (will be generated in start/reload)
                String mainConfigFile = FluentBitServiceUnitConfig.configFilePath;
                sudoRun("touch %s", mainConfigFile);
                sudoRun("chmod 640 %s", mainConfigFile);
                sudoRun("chown %s:%s %s", username, username, mainConfigFile);

                // Create secrets file for password environment variables
                String secretsFile = FluentBitServiceUnitConfig.secretsFilePath;
                // The secrets file gets mode 600, so only its owner can read it. The other files
                // get 640 or 644.
                sudoRun("touch %s", secretsFile);
                sudoRun("chmod 600 %s", secretsFile);
                sudoRun("chown %s:%s %s", username, username, secretsFile);

                // Create log file
                String logFile = FluentBitServiceUnitConfig.logFilePath;
                sudoRun("touch %s", logFile);
                sudoRun("chmod 640 %s", logFile);
                sudoRun("chown %s:%s %s", username, username, logFile);

                // Create external config file
                String externalConfigFile = FluentBitServiceUnitConfig.externalConfigFilePath;
                sudoRun("touch %s", externalConfigFile);
                sudoRun("chmod 644 %s", externalConfigFile);
                sudoRun("chown %s:%s %s", username, username, externalConfigFile);

                // Create systemd service file
                String serviceUnitPath = FluentBitServiceUnitConfig.serviceUnitPath;
                sudoRun("touch %s", serviceUnitPath);
                // The unit text is piped into sudo tee because a plain shell redirection would
                // open the file without root rights.
                run("echo '%s' | sudo tee %s > /dev/null", FluentBitServiceUnitConfig.makeServiceUnitConfig(), serviceUnitPath);
                sudoRun("chown %s:%s %s", username, username, serviceUnitPath);
                sudoRun("chmod 644 %s", serviceUnitPath);

                // Reload systemd daemon
                sudoRun("systemctl daemon-reload");
            }
        }.execute();
    }
}
