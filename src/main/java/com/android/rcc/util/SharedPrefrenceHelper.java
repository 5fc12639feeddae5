/*
 * Stores and reads two settings, a scan period and an end UUID, in a private SharedPreferences
 * file named by Keys.SHARED_NAME. Each call opens that file through the given Context. Saves use
 * apply, which updates memory at once and writes to disk in the background, so a read in the same
 * process right after a save sees the new value.
 */
package com.android.rcc.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefrenceHelper {

    public final class Keys {
        public static final String SHARED_NAME = "OTA";
        public static final String SCAN_PERIOD = "ScanPeriod";
        public static final String END_UUID = "EndUUID";
    }

    public static void saveScanPeriod(Context context, long value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Keys.SHARED_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().putLong(Keys.SCAN_PERIOD, value).apply();
    }

    public static long getScanPeriod(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Keys.SHARED_NAME, Context.MODE_PRIVATE);
        // Until saveScanPeriod has run, this returns 15000.
        return sharedPreferences.getLong(Keys.SCAN_PERIOD, 15000L);
    }

    public static void saveEndUUID(Context context, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Keys.SHARED_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(Keys.END_UUID, value).apply();
    }

    public static String getEndUUID(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Keys.SHARED_NAME, Context.MODE_PRIVATE);
        // Until a value is saved, this returns an empty string, not null.
        return sharedPreferences.getString(Keys.END_UUID, "");
    }
}
