/*
 * Formats with Locale.US, so the decimal separator is always a dot.
 */
package com.realsil.android.keepband.utility;

import java.util.Locale;

public class StringUtil {
    /** Two decimals, e.g. 3.14159 gives "3.14". */
    public static String formatDouble(double value) {
        return String.format(Locale.US, "%.2f", value);
    }
}
