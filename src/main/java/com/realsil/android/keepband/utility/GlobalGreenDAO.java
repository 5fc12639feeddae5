/*
 * Stores synced sport and sleep records in one SQLite file through SQLiteOpenHelper, as a
 * process-wide singleton. Saves insert or replace a whole row by _id, loads return one day's rows
 * in _id order, and deletes empty a whole table. Year, month and day are separate columns so a day
 * can be matched exactly. DATE holds the record's Date as epoch milliseconds.
 */
package com.realsil.android.keepband.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.realsil.android.keepband.activity.WristbandDemoApplication;
import com.realsil.android.keepband.greendao.SleepData;
import com.realsil.android.keepband.greendao.SportData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The sport and sleep records the band syncs, in the app's SQLite database. A record saved again
 * under the same id replaces the old one.
 */
public class GlobalGreenDAO extends SQLiteOpenHelper {
    private static final String DB_NAME = "wristband.db";
    private static final String SPORT = "SPORT_DATA";
    private static final String SLEEP = "SLEEP_DATA";
    private static GlobalGreenDAO mInstance;

    private GlobalGreenDAO(Context context) {
        // Version 1 with an empty onUpgrade, and onCreate runs only when the file does not exist
        // yet. A change to the CREATE statements therefore does not reach databases already on a
        // phone.
        super(context, DB_NAME, null, 1);
    }

    public static synchronized GlobalGreenDAO getInstance() {
        if (mInstance == null) {
            mInstance = new GlobalGreenDAO(WristbandDemoApplication.getInstance());
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The load methods read columns by index in this order (0 is _id, 10 is DATE), so the two
        // sides must change together.
        db.execSQL("CREATE TABLE " + SPORT + " (_id INTEGER PRIMARY KEY, YEAR INTEGER, MONTH INTEGER, DAY INTEGER,"
                + " OFFSET INTEGER, MODE INTEGER, STEP_COUNT INTEGER, ACTIVE_TIME INTEGER, CALORY INTEGER,"
                + " DISTANCE INTEGER, DATE INTEGER)");
        db.execSQL("CREATE TABLE " + SLEEP + " (_id INTEGER PRIMARY KEY, YEAR INTEGER, MONTH INTEGER, DAY INTEGER,"
                + " MINUTES INTEGER, MODE INTEGER, DATE INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void saveSportData(SportData data) {
        ContentValues v = new ContentValues();
        v.put("_id", data.getId());
        v.put("YEAR", data.getYear());
        v.put("MONTH", data.getMonth());
        v.put("DAY", data.getDay());
        v.put("OFFSET", data.getOffset());
        v.put("MODE", data.getMode());
        v.put("STEP_COUNT", data.getStepCount());
        v.put("ACTIVE_TIME", data.getActiveTime());
        v.put("CALORY", data.getCalory());
        v.put("DISTANCE", data.getDistance());
        v.put("DATE", data.getDate().getTime());
        // CONFLICT_REPLACE deletes any row with the same _id and inserts the new one, so saving a
        // record again overwrites it instead of failing.
        getWritableDatabase().insertWithOnConflict(SPORT, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveSleepData(SleepData data) {
        ContentValues v = new ContentValues();
        v.put("_id", data.getId());
        v.put("YEAR", data.getYear());
        v.put("MONTH", data.getMonth());
        v.put("DAY", data.getDay());
        v.put("MINUTES", data.getMinutes());
        v.put("MODE", data.getMode());
        v.put("DATE", data.getDate().getTime());
        getWritableDatabase().insertWithOnConflict(SLEEP, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<SportData> loadSportDataByDate(int year, int month, int day) {
        List<SportData> list = new ArrayList<>();
        // Null columns returns every column in table order. The day is matched through bound
        // arguments, and ordering by _id decides which record of a day comes last.
        try (Cursor c = getReadableDatabase().query(SPORT, null, "YEAR = ? AND MONTH = ? AND DAY = ?",
                new String[]{String.valueOf(year), String.valueOf(month), String.valueOf(day)}, null, null, "_id")) {
            while (c.moveToNext()) {
                // Months are 1 to 12, as the fragments pass them. A day with no rows yields an
                // empty list, not null, and try-with-resources closes the cursor even if a read
                // throws.
                list.add(new SportData(c.getLong(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getInt(4), c.getInt(5),
                        c.getInt(6), c.getInt(7), c.getInt(8), c.getInt(9), new Date(c.getLong(10))));
            }
        }
        return list;
    }

    public List<SleepData> loadSleepDataByDate(int year, int month, int day) {
        List<SleepData> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(SLEEP, null, "YEAR = ? AND MONTH = ? AND DAY = ?",
                new String[]{String.valueOf(year), String.valueOf(month), String.valueOf(day)}, null, null, "_id")) {
            while (c.moveToNext()) {
                list.add(new SleepData(c.getLong(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getInt(4), c.getInt(5),
                        new Date(c.getLong(6))));
            }
        }
        return list;
    }

    public void deleteAllSportData() {
        // Deletes every row but keeps the table, because a null where clause matches all rows.
        getWritableDatabase().delete(SPORT, null, null);
    }

    public void deleteAllSleepData() {
        getWritableDatabase().delete(SLEEP, null, null);
    }
}
