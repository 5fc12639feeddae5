package com.android.rcc.activities;

import android.os.Looper;
import android.widget.ListView;

import com.realsil.android.keepband.host.BandStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OtaToolTest {

    @After
    public void tearDown() {
        BandStandIn.uninstall();
    }

    @Test
    public void listsTheBandsAScanFinds() {
        BandStandIn.install(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertFalse(activity.isFinishing());
        ListView list = activity.findViewById(com.realsil.android.keepband.R.id.lv_devices);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        assertEquals(BandStandIn.ADDRESS, ((android.bluetooth.BluetoothDevice) ((DeviceListAdapter) list.getAdapter()).getItem(0)).getAddress());
    }
}
