/*
 * Parses JSON into an object of a given class through one shared Gson instance.
 */
package com.realsil.android.keepband.util;

import com.google.gson.Gson;

public class GsonUtil {
    private static final Gson gson = new Gson();

    public static <T> T GsonToBean(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }
}
