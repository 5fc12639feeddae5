/*
 * Static accessors over one private SharedPreferences file. Every getter reads with its own
 * default, and every setter writes through apply(), which updates the in-memory values at once and
 * writes to disk in the background. A read right after a write in this process therefore sees the
 * new value. The calls that take a Context and the calls that don't reach the same file, so a
 * value saved one way reads back the other way.
 */
package com.realsil.android.keepband.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.realsil.android.keepband.activity.WristbandDemoApplication;

/**
 * The app's settings, kept in one SharedPreferences file. The calls without a Context use the
 * Application's.
 */
public class SPWristbandConfigInfo {
    /**
     * The file every call opens; MODE_PRIVATE keeps it to this app.
     */
    private static final String SP_NAME = "wristband_config";

    /**
     * Public so that callers can pass these keys to getIntValue, saveIntValue, getStringValue and
     * the other generic calls.
     */
    public static final String SP_BAND_GENERATION_KEY = "band_generation";
    public static final String SP_BAND_SUPPORT_KEY = "band_support_xinlv";
    public static final String SP_CITY_CODE_KEY = "city_code";
    public static final String SP_SIM_KEY = "sim_index";

    /**
     * Each string is the name a value is stored under; renaming one makes its getter fall back to
     * the default for data already saved.
     */
    private static final String KEY_BONDED_DEVICE = "bonded_device";
    private static final String KEY_BONDED_DEVICE_NAME = "bonded_device_name";
    private static final String KEY_FIRST_APP_START = "first_app_start";
    private static final String KEY_FIRST_INITIAL = "first_initial";
    private static final String KEY_TOTAL_STEP = "total_step";
    private static final String KEY_AVATAR_PATH = "avatar_path";
    private static final String KEY_GENDAR = "gendar";
    private static final String KEY_NAME = "name";
    private static final String KEY_CONTROL_SWITCH_LOST = "control_switch_lost";
    private static final String KEY_CONTROL_SWITCH_LONG_SIT = "control_switch_long_sit";
    private static final String KEY_LONG_SIT_ALARM_TIME = "long_sit_alarm_time";
    private static final String KEY_NOTIFY_MESSAGE = "notify_message";
    private static final String KEY_NOTIFY_WECHAT = "notify_wechat";
    private static final String KEY_NOTIFY_QQ = "notify_qq";
    private static final String KEY_NOTIFY_FACEBOOK = "notify_facebook";
    private static final String KEY_NOTIFY_SKYPE = "notify_skype";
    private static final String KEY_NOTIFY_TWITTER = "notify_twitter";
    private static final String KEY_NOTIFY_WHATSAPP = "notify_whatsapp";
    private static final String KEY_NOTIFY_LINE = "notify_line";
    private static final String KEY_NOTIFY_TALK = "notify_talk";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences sp() {
        // Uses the Application context, so the calls without a Context need no activity, but they
        // rely on WristbandDemoApplication.getInstance() returning an instance.
        return sp(WristbandDemoApplication.getInstance());
    }

    public static int getIntValue(String key, int defValue) {
        return sp().getInt(key, defValue);
    }

    public static void saveIntValue(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }

    public static boolean getBoolValue(Context context, String key, boolean defValue) {
        return sp(context).getBoolean(key, defValue);
    }

    public static void saveBoolValue(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }

    public static String getStringValue(String key) {
        // Null when the key was never saved.
        return sp().getString(key, null);
    }

    public static void saveStringValue(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    public static void deleteAll(Context context) {
        // Clears every key, the bonded device and the first-start flag included, so
        // getFirstAppStartFlag returns true again and every getter falls back to its default.
        sp(context).edit().clear().apply();
    }

    /** The daily step goal. */
    public static int getTotalStep(Context context) {
        // Falls back to 10000 when nothing is stored.
        return sp(context).getInt(KEY_TOTAL_STEP, 10000);
    }

    public static String getBondedDevice(Context context) {
        // Null until setBondedDevice runs, which WristbandManager does on the first login of a
        // link.
        return sp(context).getString(KEY_BONDED_DEVICE, null);
    }

    public static void setBondedDevice(Context context, String address) {
        sp(context).edit().putString(KEY_BONDED_DEVICE, address).apply();
    }

    public static void setBondedDeviceName(Context context, String name) {
        sp(context).edit().putString(KEY_BONDED_DEVICE_NAME, name).apply();
    }

    public static boolean getFirstAppStartFlag(Context context) {
        // True until setFirstAppStartFlag stores false, and true again after deleteAll.
        return sp(context).getBoolean(KEY_FIRST_APP_START, true);
    }

    public static void setFirstAppStartFlag(Context context, boolean flag) {
        sp(context).edit().putBoolean(KEY_FIRST_APP_START, flag).apply();
    }

    public static void setFirstInitialFlag(Context context, boolean flag) {
        sp(context).edit().putBoolean(KEY_FIRST_INITIAL, flag).apply();
    }

    public static String getAvatarPath(Context context) {
        return sp(context).getString(KEY_AVATAR_PATH, null);
    }

    public static void setAvatarPath(Context context, String path) {
        sp(context).edit().putString(KEY_AVATAR_PATH, path).apply();
    }

    /** true for a man. */
    public static boolean getGendar(Context context) {
        // Defaults to true when nothing has been saved.
        return sp(context).getBoolean(KEY_GENDAR, true);
    }

    public static void setGendar(Context context, boolean man) {
        sp(context).edit().putBoolean(KEY_GENDAR, man).apply();
    }

    public static String getName(Context context) {
        return sp(context).getString(KEY_NAME, null);
    }

    public static void setName(Context context, String name) {
        sp(context).edit().putString(KEY_NAME, name).apply();
    }

    public static boolean getControlSwitchLost(Context context) {
        // Defaults to off, unlike the notify flags below.
        return sp(context).getBoolean(KEY_CONTROL_SWITCH_LOST, false);
    }

    public static void setControlSwitchLost(Context context, boolean checked) {
        sp(context).edit().putBoolean(KEY_CONTROL_SWITCH_LOST, checked).apply();
    }

    public static void setControlSwitchLongSit(Context context, boolean checked) {
        sp(context).edit().putBoolean(KEY_CONTROL_SWITCH_LONG_SIT, checked).apply();
    }

    /** Minutes of sitting before the band reminds. */
    public static int getLongSitAlarmTime(Context context) {
        // Defaults to 60. WristbandManager.SetLongSit splits the value into hours and minutes, so
        // 90 is sent as 1 and 30.
        return sp(context).getInt(KEY_LONG_SIT_ALARM_TIME, 60);
    }

    public static void setLongSitAlarmTime(Context context, int minutes) {
        sp(context).edit().putInt(KEY_LONG_SIT_ALARM_TIME, minutes).apply();
    }

    /**
     * Every notify flag defaults to true, so each source counts as on until false is stored under
     * its key.
     */
    public static boolean getNotifyMessageFlag(Context context) {
        return sp(context).getBoolean(KEY_NOTIFY_MESSAGE, true);
    }

    public static boolean getNotifyWechatFlag(Context context) {
        return sp(context).getBoolean(KEY_NOTIFY_WECHAT, true);
    }

    public static boolean getNotifyQQFlag(Context context) {
        return sp(context).getBoolean(KEY_NOTIFY_QQ, true);
    }

    public static boolean getNotifyFacebookFlag(Context context) {
        return sp(context).getBoolean(KEY_NOTIFY_FACEBOOK, true);
    }

    public static boolean getNotifySkypeFlag(Context context) {
        return sp(context).getBoolean(KEY_NOTIFY_SKYPE, true);
    }

    public static boolean getNotifyTwitterFlag(Context context) {
        return sp(context).getBoolean(KEY_NOTIFY_TWITTER, true);
    }

    public static boolean getNotifyWhatsappFlag(Context context) {
        return sp(context).getBoolean(KEY_NOTIFY_WHATSAPP, true);
    }

    public static boolean getNotifyLineFlag(Context context) {
        return sp(context).getBoolean(KEY_NOTIFY_LINE, true);
    }

    public static boolean getNotifyTalkFlag(Context context) {
        return sp(context).getBoolean(KEY_NOTIFY_TALK, true);
    }
}
