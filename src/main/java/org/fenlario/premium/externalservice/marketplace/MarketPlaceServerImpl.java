/*
 * Runs the marketplace server as a local systemd service and checks it over HTTP on the loopback
 * address. On its first run, start() installs the unit file. On every run it regenerates
 * config.yml for single-node or HA mode, restarts the service and polls /ping under Retry. On the
 * first run it also registers a connector that points back at this management node. The static
 * isReady flag, shared by all instances in the JVM, decides whether the unit install and connector
 * registration happen. reload() is a full start(), and isAlive() is a single ping without retry.
 */
package org.fenlario.premium.externalservice.marketplace;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.client.HttpStatusCodeException;
import org.fenlario.core.Platform;
import org.fenlario.core.externalservice.AbstractLocalExternalSystemdService;
import org.fenlario.core.externalservice.ExternalServiceCapabilitiesBuilder;
import org.fenlario.core.retry.Retry;
import org.fenlario.core.retry.RetryCondition;
import org.fenlario.core.thread.ThreadFacade;
import org.fenlario.header.core.external.service.ExternalServiceCapabilities;
import org.fenlario.header.errorcode.OperationFailureException;
import org.fenlario.header.exception.CloudRuntimeException;
import org.fenlario.header.rest.RESTFacade;
import org.fenlario.utils.Bash;
import org.fenlario.utils.Utils;
import org.fenlario.utils.gson.JSONObjectUtil;
import org.fenlario.utils.logging.CLogger;
import org.fenlario.utils.zsha2.ZSha2Helper;

public class MarketPlaceServerImpl extends AbstractLocalExternalSystemdService implements MarketPlaceServer {
    /**
     * Built with reloadConfig(false); getExternalServiceCapabilities() returns it unchanged.
     */
    ExternalServiceCapabilities capabilities;
    @Autowired
    private ThreadFacade thdf;
    @Autowired
    private RESTFacade restf;
    private static boolean isReady = false;
    private final static CLogger logger = Utils.getLogger(MarketPlaceServerImpl.class);


    public MarketPlaceServerImpl() {
        capabilities = ExternalServiceCapabilitiesBuilder.build()
                .reloadConfig(false);
    }

    @Override
    public String getName() {
        // Includes the management server IP, so each node gets its own name; the factory uses this
        // name as the manager key.
        return String.format("marketplace-server-on-management-node-%s", Platform.getManagementServerIp());
    }

    @Override
    public String getSystemdServiceName() {
        return MarketPlaceServiceUnitConfig.serviceName;
    }

    @Override
    protected String[] getCommandLineKeywords() {
        return new String[]{MarketPlaceServiceUnitConfig.binPath, MarketPlaceServiceUnitConfig.configFilePath};
    }

    @Override
    public void start() {
        // The unit must be installed before restartServer(), because systemctl restart needs the
        // unit that daemon-reload has loaded.
        if (!isReady) {
            prepare();
        }
        restartServer();
        // Connector creation waits for a successful ping, because it calls the same HTTP server.
        checkServiceReady();

        if (!isReady) {
            initLocalConnector();
        }

        isReady = true;
    }

    @Override
    public void stop() {
        sysctl("stop");
    }

    @Override
    public boolean isAlive() {
        // Catches the same three exception types that checkServiceReady() retries on and turns
        // them into false.
        try {
            doCheckServiceReady();
            return true;
        } catch (HttpStatusCodeException | OperationFailureException | CloudRuntimeException e) {
            logger.warn("marketplace server is not alive", e);
            return false;
        }
    }

    @Override
    public ExternalServiceCapabilities getExternalServiceCapabilities() {
        return capabilities;
    }

    @Override
    public void reload() {
        // After a first start isReady is already true, so a reload only rewrites the config,
        // restarts and pings.
        start();
    }

    public void checkServiceReady() {
        new Retry<Void>() {
            @Override
            @RetryCondition(onExceptions = {HttpStatusCodeException.class, OperationFailureException.class, CloudRuntimeException.class})
            protected Void call() {
                doCheckServiceReady();
                logger.info("marketplace server is ready");
                return null;
            }

            @Override
            protected boolean onFailure(Throwable t) {
                logger.error("marketplace server not ready in about 55s");
                return true;
            }
        }.run();
    }

    private void doCheckServiceReady() {
        // With the default port 18618, the POST goes to /ping on that loopback port with an empty
        // body, limited by the ping timeout (10 seconds by default).
        int port = MarketPlaceServerGlobalConfig.MARKET_PLACE_SERVER_PORT.value(Integer.class);
        String pingUrl = String.format("http://127.0.0.1:%s/ping", port);
        Response resp = restf.syncJsonPost(pingUrl, "", Response.class, TimeUnit.SECONDS,
                MarketPlaceServerGlobalConfig.MARKET_PLACE_SERVER_PING_TIMEOUT.value(Long.class));
        // A reply that parses but carries a nonzero code counts as not ready and is thrown as
        // CloudRuntimeException, which both the retry and isAlive() handle.
        if (!resp.isSuccess()) {
            throw new CloudRuntimeException("marketplace server is not ready");
        }
    }

    private void initLocalConnector() {
        int port = MarketPlaceServerGlobalConfig.MARKET_PLACE_SERVER_PORT.value(Integer.class);
        Map<String, String> header = new HashMap<>();
        header.put(MarketPlaceServiceUnitConfig.forwardConnectTimeoutHeader, MarketPlaceServiceUnitConfig.defaultForwardConnectTimeoutInSeconds);
        String initUrl = String.format("http://127.0.0.1:%s/v1/connectors", port);
        CreateZStackConnectorData data = new CreateZStackConnectorData();
        CreateZStackConnectorRequest req = new CreateZStackConnectorRequest();
        // The connector points the marketplace server back at this management node's IP and
        // service port.
        data.host = Platform.getManagementServerIp();
        data.port = Platform.getManagementNodeServicePort();
        req.type = "zstack";
        req.data = data;
        logger.info("start to create local zstack connector");

        try {
            Response resp = restf.syncJsonPut(initUrl, JSONObjectUtil.toJsonString(req), header, Response.class, TimeUnit.SECONDS,
                    MarketPlaceServerGlobalConfig.MARKET_PLACE_SERVER_INIT_CONNECTOR_TIMEOUT.value(Long.class));
            if (!resp.isSuccess()) {
                throw new CloudRuntimeException(String.format("fail to create local zstack connector, message: %s", resp.message));
            }
        } catch (HttpStatusCodeException e) {
            logger.error(String.format("fail to create local zstack connector, status code is %s", e.getStatusCode().name()));
            // HTTP and operation failures are logged and rethrown, so start() stops before it sets
            // isReady.
            throw e;
        } catch (OperationFailureException e) {
            logger.error("fail to create local zstack connector");
            throw e;
        }
        logger.info("create local zstack connector successfully");
    }

    public void restartServerInSingleNode() {
        MarketPlaceServiceUnitConfig.generateBasicYamlConfig();
        logger.info("start marketplace server in single node");
        sysctl("restart");
        logger.info("start marketplace server in single node successfully");
    }

    public void restartServerInHa() {
        MarketPlaceServiceUnitConfig.generateConfigWithPeerNode();
        logger.info("start marketplace server with peer node");
        sysctl("restart");
        logger.info("start marketplace server with peer node successfully");
    }

    public void restartServer() {
        // The HA branch adds the peer node section to config.yml. Both branches rewrite the config
        // before restarting, so the service reads the current settings.
        if (ZSha2Helper.isMNHaEnvironment()) {
            restartServerInHa();
        } else {
            restartServerInSingleNode();
        }
    }

    private void prepare() {
        new Bash() {
            @Override
            protected void scripts() {
                setE();
                String username = System.getProperty("user.name");
                run("touch %s", MarketPlaceServiceUnitConfig.serviceUnitPath);
                // The file is writable by its owner alone while the echo redirect fills it, then
                // ownership and a final mode of 644 are set. daemon-reload runs last so systemd
                // reads the new content.
                run("chmod 600 %s", MarketPlaceServiceUnitConfig.serviceUnitPath);
                run("echo '%s' > %s", MarketPlaceServiceUnitConfig.makeServiceUnitConfig(), MarketPlaceServiceUnitConfig.serviceUnitPath);
                run("chown %s:%s %s", username, username, MarketPlaceServiceUnitConfig.serviceUnitPath);
                run("chmod 644 %s", MarketPlaceServiceUnitConfig.serviceUnitPath);
                run("systemctl daemon-reload");
            }
        }.execute();
    }

    static class CreateZStackConnectorData {
        public int port;
        public String host;
    }

    static class CreateZStackConnectorRequest {
        public String type;
        public CreateZStackConnectorData data;
    }

    static class Response {
        public int code;
        public String message;
        public Object data;

        public boolean isSuccess() {
            // Only code 0 counts as success.
            if (code == 0) {
                return true;
            } else {
                return false;
            }
        }
    }
}
