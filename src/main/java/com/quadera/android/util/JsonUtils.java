/*
 * Parses JSON into objects of a given class with one shared Gson instance.
 */
package com.quadera.android.util;

import com.google.gson.Gson;

/**
 * JSON mapping with Gson. Field names of the mapped classes are the JSON keys.
 */
public final class JsonUtils {

    /**
     * Gson is thread-safe, so one instance serves all callers.
     */
    private static final Gson GSON = new Gson();

    private JsonUtils() {
    }

    public static <T> T fromJson(String json, Class<T> cls) {
        return GSON.fromJson(json, cls);
    }
}
