/*
 * Gives the start of the current month in the phone's default time zone.
 */
package com.realsil.android.keepband.util;

import java.util.Calendar;

public class DateUtils {
    /** Midnight of the first day of this month, in milliseconds. */
    public static long monthTimeInMillis() {
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1, 0, 0, 0);
        // Setting six fields keeps the current milliseconds, so they are zeroed separately.
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
