/*
 * Redirects to WristbandMainActivity's home tab. An existing main screen is switched to home and
 * brought forward without animation, and this activity closes at once. The static exitAlert asks
 * before closing the stack that HomeBar tracks, plus the caller.
 */
package com.realsil.android.keepband.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.realsil.android.keepband.R;

/**
 * The band tab of the old bottom bar. The home screen now is WristbandMainActivity's home tab, so
 * this brings that screen to the front on its home tab and closes.
 */
public class WristbandHomeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WristbandMainActivity main = WristbandMainActivity.getInstance();
        // A running main screen is switched to home; a new one opens on home by itself.
        if (main != null && !main.isDestroyed()) {
            // Checking the home button switches the running screen to its home tab before it comes
            // to the front.
            main.home.setChecked(true);
        }
        Intent intent = new Intent(this, WristbandMainActivity.class);
        // REORDER_TO_FRONT moves an existing WristbandMainActivity forward instead of stacking a
        // new one. NO_ANIMATION hides the switch.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
        // Called after finish() so this activity's close has no animation either.
        overridePendingTransition(0, 0);
    }

    /**
     * Asks whether to exit; confirming finishes every screen the bottom bar opened and the given
     * one.
     */
    public static void exitAlert(final Activity activity) {
        new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT)
                .setMessage("Exit the app?")
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the stacked screens first, then the activity that showed the
                        // dialog. Cancel just dismisses the dialog.
                        HomeBar.finishStack();
                        activity.finish();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
