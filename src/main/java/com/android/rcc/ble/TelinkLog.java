/*
 * Writes debug messages under one fixed tag; String.valueOf logs a null message as "null".
 */
package com.android.rcc.ble;

import android.util.Log;

/**
 * Debug log of the OTA tool, under one tag.
 */
public class TelinkLog {

    private static final String TAG = "OtaTool";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
