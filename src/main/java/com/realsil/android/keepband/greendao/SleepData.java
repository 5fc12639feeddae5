/*
 * Holds one day's sleep figure as plain fields set only by the constructor, with getters and no
 * setters. The figure is held in minutes for every mode, so the mode tells how to read it.
 */
package com.realsil.android.keepband.greendao;

import java.util.Date;

/** One sleep figure of a day: mode 1 total minutes, 2 deep minutes, 3 wake-ups. */
public class SleepData {
    private Long id;
    private int year;
    private int month;
    private int day;
    private int minutes;
    private int mode;
    /**
     * Kept beside year, month and day; the constructor does not check that they agree.
     */
    private Date date;

    public SleepData(Long id, int year, int month, int day, int minutes, int mode, Date date) {
        this.id = id;
        this.year = year;
        this.month = month;
        this.day = day;
        this.minutes = minutes;
        this.mode = mode;
        this.date = date;
    }

    public Long getId() { return id; }
    public int getYear() { return year; }
    public int getMonth() { return month; }
    public int getDay() { return day; }
    public int getMinutes() { return minutes; }
    public int getMode() { return mode; }
    public Date getDate() { return date; }
}
