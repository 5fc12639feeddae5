/*
 * Turns a whole byte array into hex text by passing it to Format.byteset2string.
 */
package com.realsil.android.keepband.utility;

public class StringByteTrans {
    /** Hex text of the bytes, e.g. "01 0A FF"; "" for null. */
    public static String byte2HexStr(byte[] data) {
        return data == null ? "" : Format.byteset2string(data, data.length);
    }
}
