/*
 * Connects the fluent-bit external service to the log-configuration framework. On start it
 * collects the output factories by type, obtains the shared FluentBitServerImpl from the external
 * service manager and reloads it. Once the management node is ready, it starts the server on a
 * background task. Create, delete and validate all parse the configuration JSON and look up the
 * factory by its type string. Create then persists an output and restarts the server, while delete
 * removes the output config and restarts it. start must run before the others, because they depend
 * on the instance and the factory map it sets up.
 */
package org.fenlario.premium.externalservice.fluentbit;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.fenlario.core.CoreGlobalProperty;
import org.fenlario.core.Platform;
import org.fenlario.core.componentloader.PluginRegistry;
import org.fenlario.core.db.DatabaseFacade;
import org.fenlario.core.db.Q;
import org.fenlario.core.encrypt.EncryptFacade;
import org.fenlario.core.externalservice.ExternalServiceFactory;
import org.fenlario.core.externalservice.ExternalServiceManager;
import org.fenlario.core.externalservice.ExternalServiceType;
import org.fenlario.core.thread.Task;
import org.fenlario.core.thread.ThreadFacade;
import org.fenlario.header.Component;
import org.fenlario.header.apimediator.ApiMessageInterceptionException;
import org.fenlario.header.core.AsyncSafe;
import org.fenlario.header.core.ReturnValueCompletion;
import org.fenlario.header.errorcode.ErrorCode;
import org.fenlario.header.errorcode.OperationFailureException;
import org.fenlario.header.exception.CloudRuntimeException;
import org.fenlario.header.identity.AccountResourceRefVO;
import org.fenlario.header.identity.AccountResourceRefVO_;
import org.fenlario.header.managementnode.ManagementNodeReadyExtensionPoint;
import org.fenlario.log.LogConfigurationFactory;
import org.fenlario.log.LogConfigurationStruct;
import org.fenlario.log.server.LogServerVO;
import org.fenlario.premium.externalservice.fluentbit.output.ConfigurationStruct;
import org.fenlario.premium.externalservice.fluentbit.output.FluentBitOutputFactory;
import org.fenlario.premium.externalservice.fluentbit.output.OutPutType;
import org.fenlario.utils.Utils;
import org.fenlario.utils.gson.JSONObjectUtil;
import org.fenlario.utils.logging.CLogger;
import org.fenlario.utils.network.NetworkUtils;

public class FluentBitServerFactory implements ExternalServiceFactory, Component, ManagementNodeReadyExtensionPoint, LogConfigurationFactory {
    /**
     * The service name that this factory reports through getExternalServiceType.
     */
    public static final ExternalServiceType type = new ExternalServiceType("FluentBitServer");
    private final static CLogger logger = Utils.getLogger(FluentBitServerFactory.class);

    @Autowired
    private ExternalServiceManager manager;
    @Autowired
    protected ThreadFacade thdf;
    @Autowired
    private PluginRegistry pluginRgty;
    @Autowired
    private DatabaseFacade dbf;
    @Autowired
    private EncryptFacade encryptFacade;

    /**
     * Set in start, but left null when unit tests run without the simulator. Every method that
     * uses it returns early under that same condition before reaching it.
     */
    FluentBitServerImpl fluentBitInstance;

    public static final String FLUENT_BIT = "fluentbit";

    /**
     * Keyed by OutPutType.toString(), the same string form that fromJson reads as the
     * configuration type; filled once in populateExtensions.
     */
    private Map<String, FluentBitOutputFactory> fluentBitOutputFactories = new HashMap<>();

    @Override
    public String getExternalServiceType() {
        return type.toString();
    }

    @Override
    public void managementNodeReady() {
        // No server instance exists in this mode, so there is nothing to start.
        if (CoreGlobalProperty.UNIT_TEST_ON && !Platform.isSimulatorOn()) {
            return;
        }

        if (!FluentBitServiceUnitConfig.isInstalled()) {
            logger.warn("FluentBitServer is not installed");
            return;
        }

        // The start runs as a submitted task, so managementNodeReady returns without waiting for
        // the server to come up.
        thdf.submit(new Task<Void>() {

            @Override
            public String getName() {
                return "Management node joins, start fluentbit server.";
            }

            @Override
            public Void call() throws Exception {
                fluentBitInstance.start();
                return null;
            }

        });
    }

    @Override
    public boolean start() {
        // Factories are registered before the unit-test check, so validate can still resolve
        // output types in every mode.
        populateExtensions();

        if (CoreGlobalProperty.UNIT_TEST_ON && !Platform.isSimulatorOn()) {
            return true;
        }
        // The temporary FluentBitServerImpl only supplies the service name, and the constructor
        // reference is handed to the manager as the supplier.
        fluentBitInstance = (FluentBitServerImpl) manager.getService(new FluentBitServerImpl().getName(), FluentBitServerImpl::new);
        fluentBitInstance.setEncryptFacade(encryptFacade);
        // A fluent-bit that does not come up is logged and does not stop the node from booting.
        try {
            fluentBitInstance.reload();
        } catch (OperationFailureException e) {
            logger.warn(String.format("fluent-bit server is not ready: %s", e.getMessage()));
        }

        return true;
    }

    private void populateExtensions() {
        for (FluentBitOutputFactory f : pluginRgty.getExtensionList(FluentBitOutputFactory.class)) {
            OutPutType outputType = f.getFluentBitOutputType();
            // Two plugins that report the same output type abort startup instead of one silently
            // replacing the other.
            FluentBitOutputFactory old = fluentBitOutputFactories.get(outputType.toString());
            if (old != null) {
                throw new CloudRuntimeException(String.format("duplicate FluentBitOutputFactory[%s, %s] for type[%s]",
                        f.getClass().getName(), old.getClass().getName(), old.getFluentBitOutputType().toString()));
            }

            fluentBitOutputFactories.put(outputType.toString(), f);
        }
    }

    @Override
    public boolean stop() {
        if (CoreGlobalProperty.UNIT_TEST_ON && !Platform.isSimulatorOn()) {
            return true;
        }
        fluentBitInstance.stop();
        return true;
    }

    /**
     * Builds an output through the matching factory, saves the resulting LogServerVO, restarts
     * fluent-bit and reports success only if the service reports ready. On success the completion
     * receives the caller's original configuration string.
     */
    @AsyncSafe
    public void createLogConfiguration(LogConfigurationStruct struct, ReturnValueCompletion<String> completion) {
        // Under unit tests the configuration is echoed back without touching fluent-bit or the
        // database.
        if (CoreGlobalProperty.UNIT_TEST_ON) {
            completion.success(struct.getConfiguration());
            return;
        }

        logger.debug(String.format("create fluentbit configuration on managementNode[uuid:%s]", Platform.getManagementServerId()));

        FluentBitConfigurationStruct fstruct = FluentBitConfigurationStruct.fromJson(struct.getConfiguration());
        FluentBitOutputFactory fWriteFactory = fluentBitOutputFactories.get(fstruct.getType());
        // An unknown type throws from this method rather than being reported through the
        // completion.
        if (fWriteFactory == null) {
            throw new OperationFailureException(Platform.operr("No factory found for fluentbit output type:%s.", fstruct.getType()));
        }
        // The owner account of the log-server resource, or null when no AccountResourceRefVO
        // matches the uuid. It is passed to the factory and is also used to locate the output
        // config on rollback.
        String accountUuid = Q.New(AccountResourceRefVO.class).select(AccountResourceRefVO_.accountUuid)
                .eq(AccountResourceRefVO_.resourceUuid, struct.getUuid()).findValue();

        LogServerVO serverVO = fWriteFactory.createFluentBitOutput(fstruct, accountUuid, struct.getUuid(), encryptFacade);

        dbf.updateAndRefresh(serverVO);
        fluentBitInstance.restartServer();

        // A null result means the restarted server is ready; any other value removes the output
        // config and fails with that error.
        ErrorCode errorCode = fluentBitInstance.checkServiceReady();
        if (errorCode == null) {
            completion.success(struct.getConfiguration());
        } else {
            // roll back the output config
            FluentBitServiceUnitConfig.removeOutputConfig(fstruct.getType(), fstruct.getConfiguration(), accountUuid);
            completion.fail(errorCode);
        }
    }

    /**
     * Removes the output config identified by type, inner configuration and owner account, then
     * restarts fluent-bit and throws the readiness error when it does not come up. The LogServerVO
     * itself is only read here.
     */
    @Override
    public void deleteLogConfiguration(String uuid) {
        if (CoreGlobalProperty.UNIT_TEST_ON) {
            return;
        }

        // Expects a LogServerVO for this uuid whose configuration holds the same JSON form that
        // createLogConfiguration parses.
        LogServerVO vo = dbf.findByUuid(uuid, LogServerVO.class);
        FluentBitConfigurationStruct fstruct = FluentBitConfigurationStruct.fromJson(vo.getConfiguration());
        FluentBitOutputFactory fWriteFactory = fluentBitOutputFactories.get(fstruct.getType());
        if (fWriteFactory == null) {
            throw new OperationFailureException(Platform.operr("No factory found for fluentbit output type:%s.", fstruct.getType()));
        }

        FluentBitServiceUnitConfig.removeOutputConfig(fstruct.getType(), fstruct.getConfiguration(), vo.getAccountUuid());
        fluentBitInstance.restartServer();

        ErrorCode errorCode = fluentBitInstance.checkServiceReady();
        if (errorCode != null) {
            throw new OperationFailureException(errorCode);
        }
    }

    public void loadConfiguration() {
    }

    @Override
    public String getLogConfigurationType() {
        return FLUENT_BIT;
    }

    /**
     * Checks run in this order: known output type, non-null host, host reachable within 1000 ms
     * (skipped in unit tests), non-null port, then the factory's own checks. The first failure
     * throws ApiMessageInterceptionException.
     */
    @Override
    public void validate(LogConfigurationStruct struct) {
        FluentBitConfigurationStruct fstruct = FluentBitConfigurationStruct.fromJson(struct.getConfiguration());

        FluentBitOutputFactory fWriteFactory = fluentBitOutputFactories.get(fstruct.getType());
        if (fWriteFactory == null) {
            throw new ApiMessageInterceptionException(Platform.argerr("Unknown fluentbit output type %s", fstruct.getType()));
        }

        // The inner configuration string is parsed a second time, now into the shared
        // ConfigurationStruct that carries host and port.
        ConfigurationStruct configurationStruct = JSONObjectUtil.toObject(fstruct.getConfiguration(), ConfigurationStruct.class);
        if (configurationStruct.getHost() == null) {
            throw new ApiMessageInterceptionException(Platform.argerr("host can not be null"));
        }
        // Reachability is tested before the port null check, so an unreachable host is reported
        // even when the port is also missing.
        if (!CoreGlobalProperty.UNIT_TEST_ON && !NetworkUtils.isReachable(configurationStruct.getHost(), 1000)) {
            throw new ApiMessageInterceptionException(Platform.argerr("log server [address: %s] is not available", configurationStruct.getHost()));
        }
        if (configurationStruct.getPort() == null) {
            throw new ApiMessageInterceptionException(Platform.argerr("port can not be null"));
        }

        // Type-specific validation runs last, only after the shared host and port checks have
        // passed.
        fWriteFactory.validate(fstruct);
    }

}
