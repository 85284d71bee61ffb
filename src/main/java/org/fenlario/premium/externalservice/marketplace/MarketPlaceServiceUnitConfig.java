/*
 * Builds the files the marketplace server needs: the systemd unit text and the YAML config.yml.
 * generateBasicConfig() assembles an ordered map with http, data, log and repositories sections
 * from the global config. generateConfigWithPeerNode() adds an ha section from ZSha2Helper, and
 * writeYamlConfig() dumps either map in block style to configFilePath. isInstalled() only checks
 * that the server binary exists, and each factory lifecycle hook uses it to decide whether to act.
 */
package org.fenlario.premium.externalservice.marketplace;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.fenlario.header.exception.CloudRuntimeException;
import org.fenlario.utils.path.PathUtil;
import org.fenlario.utils.zsha2.ZSha2Helper;
import org.fenlario.utils.zsha2.ZSha2Info;

public class MarketPlaceServiceUnitConfig {
    public static final String serviceName = "zstack-marketplace-server";
    /**
     * prepare() writes the text of makeServiceUnitConfig() to this path before running
     * daemon-reload.
     */
    public static final String serviceUnitPath = String.format("/usr/lib/systemd/system/%s.service", serviceName);
    private static final String basePath = "/var/lib/zstack/marketplace-server/";
    public static final String configFilePath = basePath + "config/config.yml";
    public static final String binPath = basePath + "bin/marketplace-server";
    private static final String dbPath = basePath + "app.db";
    private static final String logFilePath = basePath + "server.log";
    public static final String forwardConnectTimeoutHeader = "X-Forward-Connect-Timeout";
    /**
     * Sent as the value of forwardConnectTimeoutHeader when the local connector is created.
     */
    public static final String defaultForwardConnectTimeoutInSeconds = "1000";

    /**
     * prepare() puts this text inside single quotes in an echo command, so it must contain no
     * single quote. Restart=on-failure makes systemd relaunch the process after it exits with
     * failure, and ExecStart uses the same two paths that getCommandLineKeywords() matches.
     */
    public static String makeServiceUnitConfig() {
        StringBuilder builder = new StringBuilder();
        builder.append("[Unit]\n");
        builder.append("Description=ZStack Marketplace Server\n");
        builder.append("After=network.target\n\n");
        builder.append("[Service]\n");
        builder.append("Type=simple\n");
        builder.append("User=zstack\n");
        builder.append(String.format("ExecStart=%s -conf %s\n", binPath, configFilePath));
        builder.append("Restart=on-failure\n\n");
        builder.append("[Install]\n");
        builder.append("WantedBy=default.target\n");

        return builder.toString();
    }

    public static void generateConfigWithPeerNode() {
        Map<String, Object> configMap = generateBasicConfig();
        // Takes the peer's SSH port and IP, the database VIP and the exec user from the HA info;
        // timeout is fixed at 10 and enable at true.
        ZSha2Info zsha2Info = ZSha2Helper.getInfo(false);
        LinkedHashMap<String, Object> haConfigMap = new LinkedHashMap<>();
        haConfigMap.put("ssh_port", zsha2Info.getPeerport());
        haConfigMap.put("peer_ip", zsha2Info.getPeerip());
        haConfigMap.put("vip", zsha2Info.getDbvip());
        haConfigMap.put("timeout", 10);
        haConfigMap.put("enable", true);
        haConfigMap.put("exec_user", zsha2Info.getExecUser());
        configMap.put("ha", haConfigMap);

        writeYamlConfig(configMap);
    }

    public static void generateBasicYamlConfig() {
        Map<String, Object> configMap = generateBasicConfig();

        writeYamlConfig(configMap);
    }

    public static boolean isInstalled() {
        return PathUtil.exists(binPath);
    }

    private static Map<String, Object> generateBasicConfig() {
        // LinkedHashMap keeps insertion order, so config.yml lists http, data, log, then
        // repositories.
        LinkedHashMap<String, Object> configMap = new LinkedHashMap<>();

        LinkedHashMap<String, Object> httpConfigMap = new LinkedHashMap<>();
        int port = MarketPlaceServerGlobalConfig.MARKET_PLACE_SERVER_PORT.value(Integer.class);
        httpConfigMap.put("port", port);

        LinkedHashMap<String, Object> dataConfigMap = new LinkedHashMap<>();
        dataConfigMap.put("type", "sqlite");
        dataConfigMap.put("url", dbPath);

        LinkedHashMap<String, Object> logConfigMap = new LinkedHashMap<>();
        logConfigMap.put("file_name", logFilePath);
        logConfigMap.put("level", "info");

        configMap.put("http", httpConfigMap);
        configMap.put("data", dataConfigMap);
        configMap.put("log", logConfigMap);

        // Example: "a; ;b " splits on ";" into "a", " " and "b ", which trimming and the empty
        // filter reduce to [a, b].
        List<String> repos = Arrays.stream(MarketPlaceServerGlobalConfig.MARKET_PLACE_SERVER_REPOS.value(String.class)
                        .split(";"))
                .map(s -> s.trim())
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
        configMap.put("repositories", repos);
        return configMap;
    }
    private static void writeYamlConfig(Map<String, Object> configMap) {
        DumperOptions options = new DumperOptions();
        options.setPrettyFlow(true);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Block flow style with plain scalars writes indented key: value lines instead of inline
        // braces.
        options.setDefaultScalarStyle(DumperOptions.ScalarStyle.PLAIN);

        Yaml yaml = new Yaml(options);
        String yamlString = yaml.dump(configMap);

        try {
            // Each call writes the whole map to configFilePath; an IOException becomes a
            // CloudRuntimeException, which propagates out of restartServer() and so out of
            // start().
            PathUtil.writeFile(configFilePath, yamlString);
        } catch (IOException e) {
            throw new CloudRuntimeException("fail to generate marketplace server config file.");
        }
    }


}
