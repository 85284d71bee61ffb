// Stands in for the platform's JSONObjectUtil.
package org.fenlario.utils.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

public class JSONObjectUtil {
    // whole numbers read into a Map stay whole
    private static final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    public static <T> T toObject(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    public static String toJsonString(Object obj) {
        return gson.toJson(obj);
    }
}
