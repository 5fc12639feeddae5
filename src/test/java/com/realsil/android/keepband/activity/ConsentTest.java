/*
 * Checks the consent screen shown at launch. Without the tick it only shows a toast; with it the
 * consent is stored as the "service" flag and the app moves through the welcome screen to the main
 * screen. A stored consent skips the screen, and the service text opens the policy page at the URL
 * that a system property names under HostServer's base.
 */
package com.realsil.android.keepband.activity;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.realsil.android.keepband.AppDriver;
import com.realsil.android.keepband.R;
import com.realsil.android.keepband.host.HostServer;
import com.realsil.android.keepband.utility.SPWristbandConfigInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    @After
    public void tearDown() {
        // Only the server needs stopping, since these tests connect no band.
        HostServer.stop();
    }

    @Test
    public void okWithoutTickShowsToastAndStays() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.ok).performClick();

        assertEquals(activity.getString(R.string.privacy_right), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A refused tick must leave no consent stored.
        assertFalse(SPWristbandConfigInfo.getBoolValue(activity, "service", false));
    }

    @Test
    public void tickStoresConsentAndGoesOnThroughWelcome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((CheckBox) activity.findViewById(R.id.checkbox)).setChecked(true);
        activity.findViewById(R.id.ok).performClick();

        assertTrue(SPWristbandConfigInfo.getBoolValue(activity, "service", false));
        assertTrue(activity.isFinishing());
        WelcomeActivity welcomeActivity = AppDriver.nextScreen(activity, WelcomeActivity.class);
        // Three seconds of looper time let the welcome screen's delay run out before the screen it
        // starts is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent main = shadowOf(welcomeActivity).getNextStartedActivity();
        assertEquals(WristbandMainActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void storedConsentGoesStraightOn() {
        // Stored before the screen is built, so its create step already sees the consent.
        SPWristbandConfigInfo.saveBoolValue("service", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serviceTextOpensPolicyFromItsSetting() throws Exception {
        String base = HostServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.service).performClick();

        PrivicyRightActivity page = AppDriver.nextScreen(activity, PrivicyRightActivity.class);
        String url = shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
        // The page must load the URL given by the keepband.privacy.url system property, and that
        // URL must lie under the base URL HostServer.start returned.
        assertEquals(System.getProperty("keepband.privacy.url"), url);
        assertTrue(url.startsWith(base));
    }
}
