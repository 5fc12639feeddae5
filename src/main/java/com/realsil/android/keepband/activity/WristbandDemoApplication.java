/*
 * Keeps the single Application instance in a static field when the app starts, so code without its
 * own Context can get one through getInstance().
 */
package com.realsil.android.keepband.activity;

import android.app.Application;

/**
 * The manifest's application; getInstance() hands it out as the app's Context.
 */
public class WristbandDemoApplication extends Application {
    private static WristbandDemoApplication mInstance;

    public static WristbandDemoApplication getInstance() {
        // Null until onCreate has run.
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }
}
