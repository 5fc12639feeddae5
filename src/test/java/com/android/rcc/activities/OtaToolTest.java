/*
 * Runs the OTA tool's main screen under Robolectric against a BandStandIn band. The tests cover
 * listing a scanned band and opening settings, refusing an OTA until a connected band of a
 * supported type is present, sending the whole built-in firmware image, stopping the scan when the
 * screen is destroyed, and an OTA that survives a trip to settings while a second one replaces the
 * first one's GATT link.
 */
package com.android.rcc.activities;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.android.rcc.ble.LeBluetooth;
import com.realsil.android.keepband.AppDriver;
import com.realsil.android.keepband.host.BandStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OtaToolTest {

    @After
    public void tearDown() {
        // Runs after every test, so the link, band and servers don't carry over into the next test
        // in this JVM.
        AppDriver.tearDown();
    }

    @Test
    public void listsTheBandsAScanFinds() {
        // Only puts the band in range, without the server start and static resets of
        // AppDriver.band.
        BandStandIn.install(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two seconds of looper time let the scan report the band before the list is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertFalse(activity.isFinishing());
        ListView list = activity.findViewById(com.realsil.android.keepband.R.id.lv_devices);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        assertEquals(BandStandIn.ADDRESS, ((android.bluetooth.BluetoothDevice) ((DeviceListAdapter) list.getAdapter()).getItem(0)).getAddress());

        activity.findViewById(com.realsil.android.keepband.R.id.setting).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(SettingActivity.class, settings).setup().get().isFinishing());
    }

    @Test
    public void startSendsTheBuiltInFirmwareToASupportedBand() throws Exception {
        BandStandIn band = AppDriver.band();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView tip = activity.findViewById(com.realsil.android.keepband.R.id.tip);
        TextView progress = activity.findViewById(com.realsil.android.keepband.R.id.progress);

        // With no band connected, the click only shows a toast.
        activity.findViewById(com.realsil.android.keepband.R.id.start_ota).performClick();
        assertEquals("请连接手环", ShadowToast.getTextOfLatestToast());

        // Connected by the app; the band's type (5) takes no OTA.
        AppDriver.connectedMain(band);
        activity.findViewById(com.realsil.android.keepband.R.id.start_ota).performClick();
        // waitFor gives the app up to 10 s of real time to show the toast for an unsupported band
        // type.
        AppDriver.waitFor(() -> "该手环不支持OTA升级".equals(ShadowToast.getTextOfLatestToast()));

        // Type 2 is accepted, so the same click now starts sending the firmware.
        band.setBandType(2);
        activity.findViewById(com.realsil.android.keepband.R.id.start_ota).performClick();
        // The tool writes one packet per turn of the main looper: turn it briskly.
        for (int i = 0; i < 5000 && !tip.getText().toString().contains("ota success"); i++) {
            // Each turn sleeps 2 ms so the tool's threads can run, flushes what the band queued,
            // then advances the looper 10 ms; 5000 turns cap the wait at about 10 s of sleep and
            // 50 s of looper time.
            Thread.sleep(2);
            band.flush();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(tip.getText().toString().contains("ota success"));
        assertEquals("100%", progress.getText().toString());
        assertTrue(band.isOtaComplete());
        // The band must hold, byte for byte, the firmware bundled as a raw resource, read here
        // from the source tree relative to the working directory.
        assertArrayEquals(Files.readAllBytes(new File("src/main/res/raw/normalshilanwei.bin").toPath()), band.otaImage());
    }

    @Test
    public void leavingStopsTheScanItStarted() {
        BandStandIn.install(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowBluetoothAdapter adapter = shadowOf(LeBluetooth.getInstance().getAdapter(RuntimeEnvironment.getApplication()));
        // The activity itself is the LE scan callback, so finding it in the adapter's list shows
        // its scan is running.
        assertTrue(adapter.getLeScanCallbacks().contains(controller.get()));
        controller.pause().stop().destroy();
        assertFalse(adapter.getLeScanCallbacks().contains(controller.get()));
    }

    @Test
    public void anOtaGoesOnThroughSettingsAndTheNextOneClosesItsLink() throws Exception {
        BandStandIn band = AppDriver.band();
        band.setBandType(2);
        AppDriver.connectedMain(band);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TextView tip = activity.findViewById(com.realsil.android.keepband.R.id.tip);
        activity.findViewById(com.realsil.android.keepband.R.id.start_ota).performClick();
        for (int i = 0; i < 5000 && band.otaPackets() <= 0; i++) { // one task at a time, to stop mid-OTA
            Thread.sleep(2);
            band.flush();
            // runOneTask runs a single main-looper task, so the loop stops as soon as the band has
            // taken its first packet, long before the image is complete.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertFalse(band.isOtaComplete());

        // to the settings and back while the firmware goes out
        activity.findViewById(com.realsil.android.keepband.R.id.setting).performClick();
        // The trip to settings is played as a pause, stop and return of the screen, while the OTA
        // keeps running.
        controller.pause().stop().restart().start().resume();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.findViewById(com.realsil.android.keepband.R.id.start_ota).performClick();
        // A second start during the running OTA is refused with a toast.
        assertEquals("OTA in progress, please wait.", ShadowToast.getTextOfLatestToast());
        AppDriver.waitFor(() -> tip.getText().toString().contains("ota success"));

        // a second OTA closes the first one's link
        List<BluetoothGatt> links = shadowOf(band.device()).getBluetoothGatts();
        int count = links.size();
        // The last link recorded for the band's device, taken as the one the finished OTA used.
        BluetoothGatt first = links.get(count - 1);
        activity.findViewById(com.realsil.android.keepband.R.id.start_ota).performClick();
        // A new GATT link shows the second OTA has begun, and by then the earlier link must be
        // disconnected.
        AppDriver.waitFor(() -> shadowOf(band.device()).getBluetoothGatts().size() > count);
        assertFalse(shadowOf(first).isConnected());
        AppDriver.waitFor(() -> tip.getText().toString().contains("ota success"));
    }
}
