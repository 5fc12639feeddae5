/*
 * Sums one day's steps from stored sport records, then derives calories and distance from that
 * step total alone.
 */
package com.realsil.android.keepband.utility;

import com.realsil.android.keepband.greendao.SportData;
import com.realsil.android.keepband.sport.SportSubData;

import java.util.List;

public class WristbandCalculator {
    /**
     * Steps of the given day summed over the records, with calories and distance worked out the
     * way DataRecv works them out for the home page.
     */
    public static SportSubData sumOfSportDataByDate(int year, int month, int day, List<SportData> list) {
        int step = 0;
        if (list != null) {
            for (SportData data : list) {
                // Records of other days are skipped, so a whole history can be passed in; a null
                // or empty list gives all zeros.
                if (data.getYear() == year && data.getMonth() == month && data.getDay() == day) {
                    step += data.getStepCount();
                }
            }
        }
        // The long literals keep the product from overflowing int. 10000 steps give 6,837,600,000,
        // which divided by 20000 is 341,880.
        int calories = (int) (step * 60L * 1036L * 11L / 20000L);
        // For example, 10000 steps give 5,500,000.
        int distance = (int) (step * 0.55 * 1000);
        return new SportSubData(step, calories, distance);
    }
}
