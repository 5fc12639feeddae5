/*
 * Shows the welcome layout for WELCOME_DELAY ms. It then posts a runnable that starts
 * WristbandMainActivity and finishes this one. onDestroy removes the pending runnable, so leaving
 * early does not open the main screen.
 */
package com.realsil.android.keepband.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.realsil.android.keepband.R;

/**
 * Shown after consent for a moment, then hands over to WristbandMainActivity and closes.
 */
public class WelcomeActivity extends BaseFragmentActivity {
    /**
     * Delay in milliseconds.
     */
    private static final int WELCOME_DELAY = 1500;

    /**
     * Created on the main thread, so mGoMain runs on the UI thread.
     */
    private final Handler mHandler = new Handler();

    private final Runnable mGoMain = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(WelcomeActivity.this, WristbandMainActivity.class));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        mHandler.postDelayed(mGoMain, WELCOME_DELAY);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving early (back) must not open the main screen afterwards.
        mHandler.removeCallbacks(mGoMain);
    }
}
