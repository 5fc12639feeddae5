/*
 * Base activity that writes one debug log line for each of the six main lifecycle callbacks,
 * always after the superclass has handled it.
 */
package com.android.rcc.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Activity base that logs each lifecycle step under the subclass's name.
 */
public class LifeCyclePrintActivity extends Activity {

    /**
     * getClass() gives the runtime subclass, so FileSelectActivity logs under "FileSelectActivity"
     * rather than under this base class's name.
     */
    private final String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }
}
