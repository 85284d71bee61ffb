/*
 * Builds the paths and text used to install the app center server: the config file contents, built
 * from a key map, and the systemd unit that runs the bundled binary with that config. The path
 * fields are computed once, when the class is first initialised, from whatever the base path
 * property holds at that moment.
 */
package org.fenlario.premium.externalservice.appcenter;

import java.util.HashMap;
import java.util.Map;

import org.fenlario.core.CoreGlobalProperty;
import org.fenlario.utils.path.PathUtil;
import org.fenlario.utils.zsha2.ZSha2Helper;
import org.fenlario.utils.zsha2.ZSha2Info;

public class AppCenterServiceUnitConfig {
    public static final String binPath = makeBinPath();
    public static final String serviceUnitPath = "/usr/lib/systemd/system/zstack-appcenter-server.service";
    public static final String configFilePath = PathUtil.join(
            AppCenterServerGlobalProperty.APPCENTER_SERVER_BASE_PATH, "appcenter-server.cfg");
    public static final String defaultAppDataPath = PathUtil.join(
            AppCenterServerGlobalProperty.APPCENTER_SERVER_BASE_PATH, "appData");

    public static String makeConfigContent() {
        StringBuilder builder = new StringBuilder();
        Map<String, String> contents = getConfigContent();
        // HashMap iteration order is unspecified, so the line order of the generated file is not
        // fixed.
        contents.forEach((k, v) -> {
            builder.append(String.format("%s=%s", k ,v));
            builder.append("\n");
        });

        return builder.toString();
    }

    public static Map<String, String> getConfigContent() {
        Map<String, String> keyMap = new HashMap<>();
        // With the default properties this yields
        // log_path=/var/lib/zstack/appcenter/appcenter-server.log, server_port=18618 and
        // app_path=/var/lib/zstack/appcenter/appData.
        keyMap.put("log_path", PathUtil.join(AppCenterServerGlobalProperty.APPCENTER_SERVER_BASE_PATH,
                "appcenter-server.log"));
        keyMap.put("server_port", String.valueOf(AppCenterServerGlobalProperty.APPCENTER_SERVER_PORT));
        keyMap.put("app_path", defaultAppDataPath);
        // peer_node is added only in a management node HA environment, and it takes the peer's IP.
        if (ZSha2Helper.isMNHaEnvironment()) {
            ZSha2Info info = ZSha2Helper.getInfo(false);
            keyMap.put("peer_node", info.getPeerip());
        }

        return keyMap;
    }

    public static String makeServiceUnitConfig() {
        StringBuilder builder = new StringBuilder();
        builder.append("[Unit]\n");
        builder.append("Description=ZStack Appcenter Service\n");

        builder.append("[Service]\n");
        builder.append("Type=simple\n");
        builder.append("User=root\n");
        builder.append("Restart=on-failure\n");
        builder.append(String.format("ExecStart=%s start -c %s\n", binPath, configFilePath));

        builder.append("[Install]\n");
        builder.append("WantedBy=default.target\n");

        return builder.toString();
    }

    private static String makeBinPath() {
        // Unit tests get a relative path, with no lookup on the classpath.
        if (CoreGlobalProperty.UNIT_TEST_ON)
            return "tools/appcenter-server";
        else
            return PathUtil.findFileOnClassPath("tools/appcenter-server", true).getAbsolutePath();
    }

    public static boolean isSupportedArch() {
        // The match on amd64 is exact, so a value such as aarch64 returns false and the factory
        // skips the service.
        return System.getProperty("os.arch").equals("amd64");
    }
}
