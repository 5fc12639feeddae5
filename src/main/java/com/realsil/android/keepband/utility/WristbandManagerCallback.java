/*
 * Declares the events a wristband link reports to screens: connection and login state, error
 * codes, and the band's name, battery level and long-sit reminder switch as they are read back. A
 * screen subclasses it and overrides only the events it needs.
 */
package com.realsil.android.keepband.utility;

/**
 * Events of WristbandManager. Every method has an empty default body, so a screen overrides only
 * the events it handles.
 */
public class WristbandManagerCallback {
    /**
     * @param status true when the link to the band is ready for commands, false when it dropped
     */
    public void onConnectionStateChange(boolean status) {
    }

    public void onLoginStateChange(int state) {
    }

    public void onError(int error) {
    }

    public void onNameRead(String name) {
    }

    /**
     * @param level battery level in percent
     */
    public void onBatteryRead(int level) {
    }

    /**
     * @param enable the band's long-sit reminder switch, 1 on, 0 off
     */
    public void onLongSitSettingReceive(byte enable) {
    }
}
