/*
 * Checks the marketplace server the boot brings up: its unit and YAML config, a ping on port
 * 18618, and a connector pointing at this management node. Writing the HA info file and starting
 * again must add the ha block without creating a second connector. The port test changes the
 * global config and expects 0 and 65535 to be refused and a valid change to move the server. The
 * last test pins the filter name and how marketplace:true and marketplace:false become ZQL.
 */
package org.fenlario.premium.externalservice.marketplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.fenlario.core.Platform;
import org.fenlario.core.config.GlobalConfig;
import org.fenlario.header.errorcode.OperationFailureException;
import org.fenlario.premium.externalservice.NodeTest;
import org.fenlario.utils.gson.JSONObjectUtil;
import org.fenlario.utils.path.PathUtil;
import org.fenlario.utils.zsha2.ZSha2Helper;
import org.junit.Test;

public class MarketPlaceServerTest extends NodeTest {
    private static MarketPlaceServerFactory factory() {
        return context.getBean(MarketPlaceServerFactory.class);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> connectors() throws Exception {
        // The connectors sit under data in the response JSON.
        return (List<Map<String, Object>>) JSONObjectUtil.toObject(http("GET", "http://127.0.0.1:18618/v1/connectors"), Map.class).get("data");
    }

    @Test
    public void bootStartsServerAndCreatesLocalConnectorOnce() throws Exception {
        MarketPlaceServer server = factory().marketplaceInstance;
        assertTrue(read(MarketPlaceServiceUnitConfig.serviceUnitPath).contains("ExecStart=" + MarketPlaceServiceUnitConfig.binPath));
        String yml = read(MarketPlaceServiceUnitConfig.configFilePath);
        assertTrue(yml, yml.startsWith("http:\n  port: 18618\n"));
        assertFalse(yml.contains("ha:"));
        assertEquals("{\"code\": 0}", http("POST", "http://127.0.0.1:18618/ping"));
        assertTrue(server.isAlive());

        List<Map<String, Object>> connectors = connectors();
        // The last connector is taken as the local one the boot created.
        Map<?, ?> data = (Map<?, ?>) connectors.get(connectors.size() - 1).get("data");
        assertEquals(Platform.getManagementServerIp(), data.get("host"));
        // Compared as a long, so this passes only when the parsed port is a Long.
        assertEquals((long) Platform.getManagementNodeServicePort(), data.get("port"));

        // with management-node HA info the config gets the ha block; no second connector is made
        PathUtil.writeFile(ZSha2Helper.INFO_PATH, "{\"peerip\":\"127.0.0.2\",\"peerport\":2222,\"dbvip\":\"127.0.0.3\",\"execUser\":\"admin\"}");
        try {
            server.start();
        } finally {
            // The HA file is deleted even if start fails, so later starts see no HA info.
            new File(ZSha2Helper.INFO_PATH).delete();
        }
        yml = read(MarketPlaceServiceUnitConfig.configFilePath);
        assertTrue(yml, yml.contains("ha:\n  ssh_port: 2222\n  peer_ip: 127.0.0.2\n  vip: 127.0.0.3\n  timeout: 10\n  enable: true\n  exec_user: admin\n"));
        // The same count as before the second start shows no connector was added.
        assertEquals(connectors.size(), connectors().size());

        factory().stop();
        assertFalse(server.isAlive());
    }

    @Test
    public void portChangeIsCheckedAndMovesTheServer() throws Exception {
        GlobalConfig port = MarketPlaceServerGlobalConfig.MARKET_PLACE_SERVER_PORT;
        // Both 0 and 65535 are refused, so the accepted range is narrower than the full TCP port
        // range.
        assertThrows(OperationFailureException.class, () -> port.updateValue(0));
        assertThrows(OperationFailureException.class, () -> port.updateValue(65535));
        // The refused updates leave the value at 18618.
        assertEquals(18618, (int) port.value(Integer.class));
        try {
            port.updateValue(18700);
            assertTrue(read(MarketPlaceServiceUnitConfig.configFilePath).contains("port: 18700\n"));
            assertEquals("{\"code\": 0}", http("POST", "http://127.0.0.1:18700/ping"));
        } finally {
            // Restores the default port even when an assertion fails.
            port.updateValue(18618);
        }
    }

    @Test
    public void filterNameConvertsToZql() {
        assertEquals("marketplace", factory().filterName());
        // true maps to has and false to not has, both over 'marketplace::true'.
        assertEquals("has ('marketplace::true')", factory().convertFilterNameToZQL("marketplace:true"));
        assertEquals("not has ('marketplace::true')", factory().convertFilterNameToZQL("marketplace:false"));
        // Any value other than true or false is refused.
        assertThrows(OperationFailureException.class, () -> factory().convertFilterNameToZQL("marketplace:yes"));
    }
}
