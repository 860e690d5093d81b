package com.valvaro.wink.util;

import com.google.gson.Gson;

/**
 * JSON to objects and back, by field names, with gson.
 */
public class JsonUtils {

    private static final Gson gson = new Gson();

    public static <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }
}
