/*
 * Holds one day's sport totals as a value that the constructor sets once and getters read. The
 * units are converted only when WristbandHomeFragmentSport shows them.
 */
package com.realsil.android.keepband.sport;

/**
 * One day's sport figures as DataRecv and WristbandCalculator work them out: steps, calories in
 * cal (1/1000 kcal) and distance in mm.
 */
public class SportSubData {
    private int stepCount;
    private int calories;
    private int distance;

    public SportSubData(int stepCount, int calories, int distance) {
        this.stepCount = stepCount;
        this.calories = calories;
        this.distance = distance;
    }

    public int getStepCount() {
        return stepCount;
    }

    public int getCalories() {
        return calories;
    }

    public int getDistance() {
        return distance;
    }
}
