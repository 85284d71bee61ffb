// Stands in for the platform's management-node HA helper: the HA information is a JSON file.
package org.fenlario.utils.zsha2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.fenlario.core.GlobalProperty;
import org.fenlario.core.GlobalPropertyDefinition;
import org.fenlario.header.exception.CloudRuntimeException;
import org.fenlario.utils.gson.JSONObjectUtil;
import org.fenlario.utils.path.PathUtil;

@GlobalPropertyDefinition
public class ZSha2Helper {
    @GlobalProperty(name = "zsha2.info.path", defaultValue = "/var/lib/zstack/ha/zsha2-info.json")
    public static String INFO_PATH;

    public static boolean isMNHaEnvironment() {
        return PathUtil.exists(INFO_PATH);
    }

    public static ZSha2Info getInfo(boolean refresh) {
        try {
            return JSONObjectUtil.toObject(new String(Files.readAllBytes(Paths.get(INFO_PATH)), StandardCharsets.UTF_8), ZSha2Info.class);
        } catch (IOException e) {
            throw new CloudRuntimeException(String.format("unable to read HA info %s: %s", INFO_PATH, e.getMessage()), e);
        }
    }
}
