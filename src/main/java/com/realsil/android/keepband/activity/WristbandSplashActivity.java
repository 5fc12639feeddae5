/*
 * Forwards the BackgroundKeeper.BCK_KEEPER flag from its own intent to WristbandMainActivity, then
 * finishes, so it never stays on screen.
 */
package com.realsil.android.keepband.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.realsil.android.keepband.service.BackgroundKeeper;

/**
 * Entry BackgroundKeeper starts to bring the app back. It opens WristbandMainActivity with the
 * same BackgroundKeeper.BCK_KEEPER flag, which sends the main screen straight to the background.
 */
public class WristbandSplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, WristbandMainActivity.class);
        // A missing flag is passed as false, which gives a normal launch.
        intent.putExtra(BackgroundKeeper.BCK_KEEPER, getIntent().getBooleanExtra(BackgroundKeeper.BCK_KEEPER, false));
        startActivity(intent);
        finish();
    }
}
