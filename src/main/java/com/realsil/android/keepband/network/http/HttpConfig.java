/*
 * Supplies the HTTP base URL, letting the keepband.http.base system property override the built-in
 * default.
 */
package com.realsil.android.keepband.network.http;

public class HttpConfig {
    private static String BASE_URL = "http://203.0.113.23:80/servlet/";
    public static final String DEV_URL = "http://203.0.113.23:80/servlet/";

    public static String getBaseUrl() {
        return System.getProperty("keepband.http.base", BASE_URL);
    }

}
