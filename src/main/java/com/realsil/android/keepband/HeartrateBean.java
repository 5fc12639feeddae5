/*
 * Realm-persisted health reading made of a day string, a time string, a measurement kind from the
 * TYPE_ constants and a text value, keyed by a random UUID and stamped with its creation time. The
 * three-argument constructor splits a combined date-time string and fills every field. The
 * no-argument constructor only assigns the id.
 */
package com.realsil.android.keepband;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.UUID;

public class HeartrateBean extends RealmObject {

    /**
     * 心率 Bpm数
     */
    public static final int TYPE_HEARTBEAT = 1;
    /**
     * 血氧
     */
    public static final int TYPE_OXYGEN = 2;
    /**
     * 血压
     */
    public static final int TYPE_PRESUREHEART = 3;
    /**
     * 疲劳
     */
    public static final int TYPE_TIRED = 4;
    /**
     * 体温
     */
    public static final int TYPE_TEMP = 5;

    @PrimaryKey
    private String id;// 主键UUID
    private String dateDay;// 日期
    private String dateTime;// 时间
    private int type;
    private String value;

    //创建时间
    private long creatTime;


    /**
     * Realm requires a public no-argument constructor. Assigning a fresh UUID here keeps the
     * primary key unique even for records filled in later through setters.
     */
    public HeartrateBean() {
        this.id = UUID.randomUUID().toString();
    }

    /**
     * @param dateAndTime 日期和时间，以空格分隔
     */
    public HeartrateBean(String dateAndTime, int type, String value) {
        this.id = UUID.randomUUID().toString();
        // The part before the first space becomes the day, and the part after it, up to any second
        // space, becomes the time. A string without a space throws ArrayIndexOutOfBoundsException
        // on the second split.
        setDateDay(dateAndTime.split(" ")[0]);
        setDateTime(dateAndTime.split(" ")[1]);
        setType(type);
        setValue(value);
        // Wall-clock milliseconds at construction, independent of the passed-in day and time.
        setCreatTime(System.currentTimeMillis());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDateDay() {
        return dateDay;
    }

    public void setDateDay(String dateDay) {
        this.dateDay = dateDay;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public long getCreatTime() {
        return creatTime;
    }

    public void setCreatTime(long creatTime) {
        this.creatTime = creatTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }


}
