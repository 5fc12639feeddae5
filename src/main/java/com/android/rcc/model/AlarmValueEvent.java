/*
 * Holds a direction flag and an integer value as one event object. Both public fields are set by
 * the constructor.
 */
package com.android.rcc.model;

public class AlarmValueEvent {

    public boolean isUp=false;
    public int value=0;

    public AlarmValueEvent(boolean isUp, int value) {
        this.isUp = isUp;
        this.value = value;
    }
}
