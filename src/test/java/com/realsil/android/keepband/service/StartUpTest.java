/*
 * Follows the start-up path: a BackgroundKeeper service started with no main screen alive launches
 * the splash, the splash opens main with the keeper flag, and main moves to the back, starts the
 * keeper and keeps it from relaunching. A release published on HostServer drives the upgrade
 * check: the same version shows no dialog, while a newer one makes the next main screen offer it.
 * The keeper controller is held so tearDown can destroy it.
 */
package com.realsil.android.keepband.service;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Debug;
import android.os.Looper;

import com.realsil.android.keepband.AppDriver;
import com.realsil.android.keepband.activity.WristbandMainActivity;
import com.realsil.android.keepband.activity.WristbandSplashActivity;
import com.realsil.android.keepband.host.HostServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What runs at start: the upgrade check, and the keeper that brings the app back once its main screen is gone. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    /**
     * Destroyed in tearDown so the keeper's period stops before the next test.
     */
    private ServiceController<BackgroundKeeper> keeper;

    @After
    public void tearDown() {
        if (keeper != null) keeper.destroy();
        AppDriver.tearDown();
    }

    @Test
    public void keeperBringsTheAppBackAndTheUpgradeCheckOffersANewerRelease() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppDriver.band();
        // The published version 1 "1.0" must match the installed one, since no dialog is expected
        // at first.
        HostServer.publishRelease(1, "1.0", "当前版本", "this version");

        // The system restarts the sticky keeper with no main screen alive: a period later it starts the splash.
        keeper = ServiceController.of(new BackgroundKeeper(1500), new Intent(app, BackgroundKeeper.class)).create();
        AppDriver.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(WristbandSplashActivity.class.getName(), splash.getComponent().getClassName());
        WristbandSplashActivity splashActivity = Robolectric.buildActivity(WristbandSplashActivity.class, splash).setup().get();
        Intent main = shadowOf(splashActivity).getNextStartedActivity();
        // The flag tells main it was opened by the keeper, not by the user.
        assertTrue(main.getBooleanExtra(BackgroundKeeper.BCK_KEEPER, false));

        // The main screen, opened with the flag, goes to the back, starts the keeper and keeps it quiet.
        WristbandMainActivity activity = Robolectric.buildActivity(WristbandMainActivity.class, main).setup().get();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent().getClassName().equals(BackgroundKeeper.class.getName())));
        // Earlier starts are cleared, so any activity seen after the wait can come only from the
        // keeper.
        shadowOf(app).clearNextStartedActivities();
        // Real sleeps let the keeper's timing run while the main looper is moved forward a minute
        // per step; in 5 s about three keeper periods pass.
        for (int i = 0; i < 10; i++) {      // 5 s: three of the keeper's periods, each minute of the main screen's time
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        }
        // With main alive the keeper starts nothing.
        assertNull(shadowOf(app).peekNextStartedActivity());
        // The installed version: no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A newer release on the server: the next start offers it.
        HostServer.publishRelease(2, "1.1", "新版本", "a new version");
        Debug.stopMethodTracing();
        Robolectric.buildActivity(WristbandMainActivity.class).setup();
        // The upgrade check answers without a fixed delay, so the test waits for the dialog and
        // then checks its title for version 1.1.
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("New version 1.1", shadowOf(dialog).getTitle().toString());
    }
}
