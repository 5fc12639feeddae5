/*
 * Exercises the standalone scan activity as it runs after the main screen has already set up the
 * WristbandManager and GlobalGatt. The test waits for the band to be listed, taps it, and waits
 * until the manager is ready and the band is bound. It then checks the status text, the stored
 * bonded address and name, and that every list change ran on the main thread. After that it
 * follows each bottom-bar button to its screen and answers the exit dialog shown on back.
 */
package com.realsil.android.keepband.activity;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.realsil.android.keepband.AppDriver;
import com.realsil.android.keepband.R;
import com.realsil.android.keepband.host.BandStandIn;
import com.realsil.android.keepband.utility.ExtendedBluetoothDevice;
import com.realsil.android.keepband.utility.GlobalGatt;
import com.realsil.android.keepband.utility.SPWristbandConfigInfo;
import com.realsil.android.keepband.utility.WristbandManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.realsil.android.keepband.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The old scan screen with its bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class ScanDeviceActivityTest {

    @After
    public void tearDown() {
        AppDriver.tearDown();
    }

    @Test
    public void staysOpenListsAndConnectsTheBandAndItsBarLeadsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BandStandIn band = AppDriver.band();
        WristbandManager.initial(app); // the app's start (main screen) set up the manager and Bluetooth
        // initialize must succeed here, or the connect below would have no GATT to use.
        assertTrue(GlobalGatt.getInstance().initialize());
        WristbandSettingScanDeviceActivity activity = Robolectric.buildActivity(WristbandSettingScanDeviceActivity.class).setup().get();
        // The activity has to stay open on launch, unlike the main activity when Bluetooth is
        // missing.
        assertFalse(activity.isFinishing());

        ListView list = activity.findViewById(R.id.lvWristbandDevice);
        // A CopyOnWriteArrayList is used because onChanged may run on any thread while the test
        // thread reads the list.
        List<Thread> updaters = new CopyOnWriteArrayList<>();
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                updaters.add(Thread.currentThread());
            }
        });
        // Two rows are expected and the second must be tappable; the band is that second row.
        waitFor(() -> list.getAdapter().getCount() == 2 && list.getAdapter().isEnabled(1));
        assertEquals(BandStandIn.ADDRESS, ((ExtendedBluetoothDevice) list.getAdapter().getItem(1)).device.getAddress());
        // A null view is enough here because the click goes through the list's item click listener
        // with only the position.
        list.performItemClick(null, 1, 0);
        waitFor(() -> WristbandManager.getInstance().isReady() && band.isBound());
        assertEquals(activity.getString(R.string.connected), ((TextView) activity.findViewById(R.id.tvScanInfo)).getText().toString());
        assertEquals(BandStandIn.ADDRESS, SPWristbandConfigInfo.getBondedDevice(app));
        // The bonded name is written later than the address, so it is polled rather than asserted
        // right away.
        waitFor(() -> BandStandIn.NAME.equals(app.getSharedPreferences("wristband_config", Context.MODE_PRIVATE)
                .getString("bonded_device_name", null)));
        // An observer call from a worker thread would put a different Thread in the list, and this
        // check would fail.
        assertTrue("list changed off the main thread", updaters.stream().allMatch(t -> t == Looper.getMainLooper().getThread()));

        activity.findViewById(R.id.func_band).performClick();
        Intent bandTab = shadowOf(activity).getNextStartedActivity();
        assertEquals(WristbandHomeActivity.class.getName(), bandTab.getComponent().getClassName());
        // Only create is run on the home activity, because it forwards to the main activity and
        // finishes from there.
        WristbandHomeActivity home = Robolectric.buildActivity(WristbandHomeActivity.class, bandTab).create().get();
        assertEquals(WristbandMainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        activity.findViewById(R.id.func_setting).performClick();
        // Finding the long-sit switch proves the settings screen inflated its real layout.
        assertNotNull(AppDriver.nextScreen(activity, WristbandSettingsActivity.class).findViewById(R.id.cbLongSitSwitch));
        activity.findViewById(R.id.func_help).performClick();
        assertEquals(HelpAcvitity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Back does not close the screen at once; it asks first.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("Exit the app?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The main looper is idled so that the dialog's listener and the finish it causes have run
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
