/*
 * Hosts WristbandMineFragment in the settings_content container of its layout.
 */
package com.realsil.android.keepband.activity;

import android.os.Bundle;

import com.realsil.android.keepband.R;
import com.realsil.android.keepband.fragment.WristbandMineFragment;

/**
 * The settings tab of the old bottom bar: shows the settings of today, WristbandMineFragment.
 */
public class WristbandSettingsActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wristband_settings);
        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // Added only on a fresh start. On recreation the fragment already exists, and adding
            // it again would stack a second one.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.settings_content, new WristbandMineFragment())
                    .commit();
        }
    }
}
