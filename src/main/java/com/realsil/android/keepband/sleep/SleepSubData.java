/*
 * Holds one night's sleep figures as a value that the constructor sets once and only getters read.
 * WristbandHomeFragmentSleep builds one from stored records and passes it to refreshSleepData.
 */
package com.realsil.android.keepband.sleep;

/**
 * One night's sleep figures: deep and total sleep in minutes, and the number of wake-ups.
 */
public class SleepSubData {
    private int deepSleepMinutes;
    private int totalSleepMinutes;
    private int wakeUpTimes;

    public SleepSubData(int deepSleepMinutes, int totalSleepMinutes, int wakeUpTimes) {
        this.deepSleepMinutes = deepSleepMinutes;
        this.totalSleepMinutes = totalSleepMinutes;
        this.wakeUpTimes = wakeUpTimes;
    }

    public int getDeepSleepMinutes() {
        return deepSleepMinutes;
    }

    public int getTotalSleepMinutes() {
        return totalSleepMinutes;
    }

    public int getWakeUpTimes() {
        return wakeUpTimes;
    }
}
