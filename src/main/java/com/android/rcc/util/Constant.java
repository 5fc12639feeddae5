/*
 * Holds fixed device names, server URLs built from one base address, and the configuration choice
 * currently in use.
 */
package com.android.rcc.util;

public class Constant {
    public static final String Device_Name_Haiwen = "CANTVBV";
    public static final String Device_Name_JiuSong = "THID";
    public static final String REST_API_URL = "http://api.band.example";
    public static final String UPGRADE_URL = REST_API_URL+"/app/upgrade";

    /**
     * The URL ends with the cityCode query parameter, so callers append a city code directly.
     */
    public static final String WEATHER_API = REST_API_URL+"/weather?cityCode=";

    public enum User {
        Haiwen,
        Jiusong
    }

    //当前使用的配置
    public static final User curUser = User.Jiusong;

}
