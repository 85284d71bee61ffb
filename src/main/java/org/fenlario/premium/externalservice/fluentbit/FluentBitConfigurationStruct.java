/*
 * Parses a JSON log-server description into a FluentBitConfigurationStruct. The type is kept as a
 * string, and the configuration is kept either as its plain string value or, when it is an object
 * or array, as its serialized JSON text.
 */
package org.fenlario.premium.externalservice.fluentbit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.fenlario.log.server.LogServerStruct;

public class FluentBitConfigurationStruct extends LogServerStruct {

    public static FluentBitConfigurationStruct fromJson(String content){
        JsonObject jo = new JsonParser().parse(content).getAsJsonObject();
        FluentBitConfigurationStruct struct = new FluentBitConfigurationStruct();
        struct.setType(getString(jo, "type"));
        JsonElement configuration = jo.get("configuration");
        if (configuration != null && !configuration.isJsonNull()) {
            struct.setConfiguration(configuration.isJsonPrimitive() ? configuration.getAsString() : configuration.toString());
        }

        return struct;
    }

    private static String getString(JsonObject jo, String key) {
        JsonElement value = jo.get(key);
        // A missing key and an explicit JSON null both map to null.
        return (value == null || value.isJsonNull()) ? null : value.getAsString();
    }

}
