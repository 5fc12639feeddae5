/*
 * Converts between byte arrays and spaced hex text in both directions, and formats the current
 * time.
 */
package com.realsil.android.keepband.utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Hex text and byte arrays, as the debug screen types and shows packets ("01 0A ff").
 */
public class Format {

    /** Two hex digits a byte; spaces are ignored. Throws NumberFormatException on other text. */
    public static byte[] string2byteset(String str) {
        String hex = str.replace(" ", "");
        if (hex.length() % 2 != 0) {
            throw new NumberFormatException("odd number of hex digits: " + str);
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // Example: "01 0A ff" becomes "010Aff" and then bytes 0x01, 0x0A, 0xFF; parseInt
            // accepts either letter case.
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /** The first len bytes as hex pairs separated by spaces. */
    public static String byteset2string(byte[] data, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            if (i > 0) sb.append(' ');
            // Masking with 0xff prints a negative byte as its unsigned value, so (byte) -1 gives
            // "FF". len must not exceed data.length.
            sb.append(String.format("%02X", data[i] & 0xff));
        }
        return sb.toString();
    }

    public static String getDateTime() {
        // Builds a new SimpleDateFormat on each call, so no formatter instance is shared between
        // calls.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }
}
