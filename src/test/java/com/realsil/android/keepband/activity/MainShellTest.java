/*
 * Checks the main activity's bottom tabs and its behaviour without Bluetooth. The first test
 * starts the host server and installs the band, launches the activity, and checks that each radio
 * tab leaves exactly one visible fragment of the expected class, with a view that only that
 * fragment's layout holds. The second test marks Bluetooth as unsupported and checks that the
 * activity finishes and shows a dialog with the matching message.
 */
package com.realsil.android.keepband.activity;

import android.os.Looper;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.realsil.android.keepband.R;
import com.realsil.android.keepband.fragment.SportPreviewFragment;
import com.realsil.android.keepband.fragment.WristbandHomeFragment;
import com.realsil.android.keepband.fragment.WristbandMineFragment;
import com.realsil.android.keepband.fragment.WristbandSettingScanDeviceFragment;
import com.realsil.android.keepband.host.BandStandIn;
import com.realsil.android.keepband.host.HostServer;
import com.realsil.android.keepband.sleep.WristbandHomeFragmentSleep;
import com.realsil.android.keepband.sport.WristbandHomeFragmentSport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

    @After
    public void tearDown() {
        BandStandIn.uninstall();
        HostServer.stop();
    }

    @Test
    public void eachTabShowsItsFragment() throws Exception {
        HostServer.start();
        // The server is started before the band is installed, and teardown removes them in the
        // reverse order.
        BandStandIn.install(RuntimeEnvironment.getApplication());
        WristbandMainActivity activity = Robolectric.buildActivity(WristbandMainActivity.class).setup().get();
        // One second of main-looper time lets the startup work the activity posts run before any
        // fragment is inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The home tab is shown without any click, and its pager sits inside the fragment's own
        // view.
        Fragment home = assertShown(activity, WristbandHomeFragment.class, R.id.vp_container);
        ViewPager pager = home.getView().findViewById(R.id.vp_container);
        // Only the classes of the pager's first two pages are compared.
        assertEquals(WristbandHomeFragmentSport.class, ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(0).getClass());
        assertEquals(WristbandHomeFragmentSleep.class, ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(1).getClass());
        ((RadioButton) activity.findViewById(R.id.sport)).setChecked(true);
        assertShown(activity, SportPreviewFragment.class, R.id.last_num);
        ((RadioButton) activity.findViewById(R.id.device)).setChecked(true);
        assertShown(activity, WristbandSettingScanDeviceFragment.class, R.id.tvScanHint);
        ((RadioButton) activity.findViewById(R.id.mine)).setChecked(true);
        assertShown(activity, WristbandMineFragment.class, R.id.cbLongSitSwitch);
    }

    private static Fragment assertShown(WristbandMainActivity activity, Class<? extends Fragment> type, int viewId) {
        // The loop finds the single visible fragment; if a second one is visible, the null check
        // fails, so a tab switch that leaves the old fragment showing is caught.
        Fragment shown = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                assertEquals(null, shown);
                shown = f;
            }
        }
        assertNotNull(shown);
        assertEquals(type, shown.getClass());
        // Looking up a view from that fragment's layout proves it inflated its own content, not
        // just that the fragment is attached.
        assertNotNull(shown.getView().findViewById(viewId));
        return shown;
    }

    @Test
    public void withoutBluetoothSaysSoAndCloses() {
        // No host server or band is set up here, since the activity must stop before it reaches
        // them.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        WristbandMainActivity activity = Robolectric.buildActivity(WristbandMainActivity.class).setup().get();

        // The activity finishes during setup, yet its dialog is still the latest one Robolectric
        // recorded.
        assertTrue(activity.isFinishing());
        String message = activity.getString(R.string.bluetooth_not_support_bluetooth);
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()) != null);
        assertEquals(message, ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
