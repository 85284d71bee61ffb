/*
 * Declares the marketplace settings under the category "marketplace". MarketPlaceServiceUnitConfig
 * and MarketPlaceServerImpl read them at the moment they build the config or send requests.
 */
package org.fenlario.premium.externalservice.marketplace;

import org.fenlario.core.config.GlobalConfig;
import org.fenlario.core.config.GlobalConfigDef;
import org.fenlario.core.config.GlobalConfigDefinition;
import org.fenlario.core.config.GlobalConfigValidation;

@GlobalConfigDefinition
public class MarketPlaceServerGlobalConfig {
    public static final String CATEGORY = "marketplace";

    /**
     * The port feeds both the YAML http section and the local ping and connector requests; the
     * validation annotation bounds it by 0 and 65535.
     */
    @GlobalConfigValidation(numberGreaterThan = 0, numberLessThan = 65535)
    @GlobalConfigDef(defaultValue = "18618", type = Integer.class, description = "marketplace server port")
    public static GlobalConfig MARKET_PLACE_SERVER_PORT = new GlobalConfig(CATEGORY, "http.port");

    /**
     * A semicolon-separated list; when config.yml is written, entries are trimmed and empty ones
     * are dropped.
     */
    @GlobalConfigDef(defaultValue = "file:///opt/zstack-marketplace-repo;http://cdn.vendor.example/marketplace/v1", description = "marketplace server repositories")
    public static GlobalConfig MARKET_PLACE_SERVER_REPOS = new GlobalConfig(CATEGORY, "repositories");

    /**
     * Both timeouts are in seconds, because they are passed with TimeUnit.SECONDS to the REST
     * calls.
     */
    @GlobalConfigDef(defaultValue = "60", type = Long.class, description = "marketplace server init connector timeout")
    public static GlobalConfig MARKET_PLACE_SERVER_INIT_CONNECTOR_TIMEOUT = new GlobalConfig(CATEGORY, "init_connector.timeout");

    @GlobalConfigDef(defaultValue = "10", type = Long.class, description = "marketplace server ping timeout")
    public static GlobalConfig MARKET_PLACE_SERVER_PING_TIMEOUT = new GlobalConfig(CATEGORY, "ping.timeout");

}
