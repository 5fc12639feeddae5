/*
 * Shows the settings screen from its layout; the main screen's setting button opens it.
 */
package com.android.rcc.activities;

import android.app.Activity;
import android.os.Bundle;

import com.realsil.android.keepband.R;

public class SettingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
    }
}
