/*
 * Covers the main screen's device tab against BandStandIn and extra advertisers that the test
 * feeds to the app's running LE scans. The tests check the listed rows and pull-to-refresh, tap to
 * connect and bind, reconnecting on a later launch, the remove-pairings and unbind dialogs, and
 * how the app reacts to packets the band pushes: vibration, a sound, ending a call, placing a
 * call, and clearing the binding. The helpers read the list through its adapter, building fresh
 * row views rather than using on-screen children, and drive the Bluetooth shadows for pairing and
 * advertisements. Every launched controller is kept so that teardown can pause and stop it before
 * AppDriver.tearDown runs.
 */
package com.realsil.android.keepband.fragment;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.media.SoundPool;
import android.os.Debug;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.realsil.android.keepband.AppDriver;
import com.realsil.android.keepband.R;
import com.realsil.android.keepband.activity.WristbandMainActivity;
import com.realsil.android.keepband.host.BandStandIn;
import com.realsil.android.keepband.linkloss.LinkLossHelper;
import com.realsil.android.keepband.utility.AlarmHelper;
import com.realsil.android.keepband.utility.SPWristbandConfigInfo;
import com.realsil.android.keepband.utility.ScanBleManager;
import com.realsil.android.keepband.utility.WristbandManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.realsil.android.keepband.AppDriver.received;
import static com.realsil.android.keepband.AppDriver.steps;
import static com.realsil.android.keepband.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's device tab: scan, connect, unbind, and what the band sends the phone. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTabTest {
    private static final String HID_BAND = "C0:1B:A0:D0:00:02";
    private static final String SPEAKER = "C0:1B:A0:D0:00:03";
    /**
     * The application is taken once per test instance and is shared by the helpers that store
     * settings and query system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers are collected here, in launch order, so teardown reaches every activity a test
     * started, including relaunches.
     */
    private final List<ActivityController<WristbandMainActivity>> launched = new ArrayList<>();

    @Before
    public void newProcess() {
        WristbandManager.initial(app); // the manager outlives an earlier test's Application
    }

    @After
    public void tearDown() {
        launched.forEach(main -> main.pause().stop()); // left in the background, never destroyed (System.exit)
        AppDriver.tearDown();
    }

    @Test
    public void scanListsTheBandsAndPullRescans() throws Exception {
        AppDriver.band();
        WristbandMainActivity activity = launch();
        ListView list = deviceTab(activity);
        // Two extra advertisers are sent; the expected rows show the HID band listed and the
        // speaker never listed.
        advertise(HID_BAND, "HID band", 0x1812);
        advertise(SPEAKER, "Speaker", 0x110B);
        waitFor(() -> rows(list).contains(BandStandIn.NAME + " Disconnected"));
        // The first row is always the "Available devices" header when nothing is bound.
        assertEquals(Arrays.asList("Available devices", BandStandIn.NAME + " Disconnected", "HID band Disconnected"), rows(list));

        ScanBleManager.getInstance().stopScanDevices(); // the scan's 10 s are up; the HID band is gone
        // The pull clears the old results at once, so the HID band is gone right after the
        // gesture, while BandStandIn advertises again and comes back.
        pull(activity.findViewById(R.id.refreshable_view));
        assertFalse(rows(list).contains("HID band Disconnected"));
        waitFor(() -> rows(list).contains(BandStandIn.NAME + " Disconnected"));
    }

    @Test
    public void tappingTheBandConnectsBindsAndALaterLaunchReconnects() throws Exception {
        BandStandIn band = AppDriver.band();
        WristbandMainActivity activity = launch();
        ListView list = deviceTab(activity);
        advertise(HID_BAND, "HID band", 0x1812);
        waitFor(() -> rows(list).contains(BandStandIn.NAME + " Disconnected"));

        // The band is tapped by address, because its row index depends on which headers and
        // advertisers are listed.
        list.performItemClick(null, position(list, BandStandIn.ADDRESS), 0);
        waitFor(() -> WristbandManager.getInstance().isReady() && band.isBound());
        assertEquals(activity.getString(R.string.connected), ((TextView) activity.findViewById(R.id.tvScanInfo)).getText().toString());
        assertEquals(BandStandIn.ADDRESS, SPWristbandConfigInfo.getBondedDevice(app));
        // Once bound, the band moves under a "Bound devices" header with its unbind control
        // showing, and the HID band stays under the available header.
        assertEquals(Arrays.asList("Bound devices", BandStandIn.NAME + " Connected unbind", "Available devices", "HID band Disconnected"), rows(list));

        list.performItemClick(null, position(list, HID_BAND), 0);
        // While a band is bound, tapping another device only shows this toast and leaves the
        // existing connection in place.
        assertEquals(activity.getString(R.string.bonded_unpair_first), ShadowToast.getTextOfLatestToast());
        assertTrue(WristbandManager.getInstance().isConnect());

        launched.remove(0).pause().stop(); // the user leaves; the app's process ends with the link
        WristbandManager.getInstance().close();
        Debug.stopMethodTracing();
        launch();
        // No tap is made here; the relaunched activity must reconnect on its own to the bonded
        // band saved earlier.
        waitFor(() -> WristbandManager.getInstance().isReady() && band.isConnected());
    }

    @Test
    public void unbindDropsTheBandAndRemovePairingsKeepsIt() throws Exception {
        BandStandIn band = AppDriver.band();
        // The speaker is paired with the phone so the remove-pairings dialog has a non-band
        // pairing to drop.
        BluetoothDevice headset = paired(adapter().getRemoteDevice(SPEAKER));
        paired(band.device());
        // Saving the band first makes the launch connect without any scan or tap.
        LinkLossHelper.saveBluetoothDevice(app, band.device());
        WristbandMainActivity activity = launch();
        // Waiting for the band to receive a packet beginning 0x01 0x06 makes sure the link is
        // fully set up before the tab is used.
        waitFor(() -> WristbandManager.getInstance().isReady() && received(band, 0x01, 0x06));
        ListView list = deviceTab(activity);

        activity.findViewById(R.id.tvScanHint).performClick();
        answer(Dialog.BUTTON_POSITIVE);
        // The remove-pairings action drops the other pairing but must keep the band's own bond.
        assertEquals(BluetoothDevice.BOND_NONE, headset.getBondState());
        assertEquals(BluetoothDevice.BOND_BONDED, band.device().getBondState());

        tapUnbind(list);
        // Declining the unbind dialog must leave the link and the binding as they were.
        answer(Dialog.BUTTON_NEGATIVE);
        assertTrue(band.isConnected() && band.isBound());

        tapUnbind(list);
        assertEquals(activity.getString(R.string.settings_remove_bond_tip), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(Dialog.BUTTON_POSITIVE);
        waitFor(() -> !band.isConnected());
        assertTrue(received(band, 0x12));
        // Accepting unbinds on both ends: the band received a 0x12 packet, is no longer bound,
        // loses the phone's bond, and the stored bonded address is cleared.
        assertFalse(band.isBound());
        assertEquals(BluetoothDevice.BOND_NONE, band.device().getBondState());
        assertNull(SPWristbandConfigInfo.getBondedDevice(app));
        assertTrue(steps(0).isEmpty());
        // The list refresh after unbinding is given a second to run before the rows are read.
        AppDriver.idle(1000);
        assertFalse(rows(list).contains("Bound devices"));
        assertEquals(Arrays.asList("Available devices", BandStandIn.NAME + " Disconnected"), rows(list));
    }

    @Test
    public void bandPacketsFindThePhoneCallAndResetIt() throws Exception {
        BandStandIn band = AppDriver.band();
        // The band starts out of range, so the connection happens while the device tab is showing
        // and its list observer is registered.
        band.setInRange(false);
        LinkLossHelper.saveBluetoothDevice(app, band.device());
        WristbandMainActivity activity = launch();
        List<Thread> updaters = listUpdaters(deviceTab(activity));
        band.setInRange(true); // the bound band comes in range while the device tab is shown
        waitFor(() -> WristbandManager.getInstance().isReady() && received(band, 0x01, 0x06));
        waitFor(() -> BandStandIn.NAME.equals(app.getSharedPreferences("wristband_config", Context.MODE_PRIVATE)
                .getString("bonded_device_name", null)));
        assertTrue("list changed off the main thread", updaters.stream().allMatch(t -> t == Looper.getMainLooper().getThread()));

        band.push(new byte[]{0x24});
        // A pushed 0x24 packet must make the phone vibrate for 1000 ms.
        waitFor(() -> shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() == 1000);
        band.push(new byte[]{0x08});
        // AlarmHelper's sound pool is read by reflection; the null check keeps the shadow lookup
        // from running before the field is set.
        waitFor(() -> ReflectionHelpers.getStaticField(AlarmHelper.class, "soundPool") != null
                && shadowOf((SoundPool) ReflectionHelpers.getStaticField(AlarmHelper.class, "soundPool")).wasResourcePlayed(R.raw.lost));

        int[] ended = {0};
        ShadowContextImpl phone = Shadow.extract(app.getBaseContext());
        // The telecom service is replaced so that ending a call can be counted and exactly one
        // call-capable account is reported.
        phone.setSystemService(Context.TELECOM_SERVICE, new TelecomManager(app) {
            @Override
            public boolean endCall() {
                ended[0]++;
                return true;
            }

            @Override
            public List<PhoneAccountHandle> getCallCapablePhoneAccounts() {
                return Collections.singletonList(new PhoneAccountHandle(new ComponentName(app, "Sim"), "1"));
            }
        });
        band.push(new byte[]{0x23, 0x01});
        AppDriver.idle(300);
        // Without the ANSWER_PHONE_CALLS permission, the same packet must not end the call.
        assertEquals(0, ended[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        band.push(new byte[]{0x23, 0x01});
        waitFor(() -> ended[0] > 0);

        // the band walks off and comes back (a new login); the SIM chosen earlier was the second of two, the phone now has one
        band.setInRange(false);
        waitFor(() -> !WristbandManager.getInstance().isConnect());
        band.setInRange(true);
        // A second packet starting 0x01 0x06 marks the new session after the band returns.
        waitFor(() -> band.received().stream().filter(p -> AppDriver.startsWith(p, 0x01, 0x06)).count() > 1);
        SPWristbandConfigInfo.saveIntValue(SPWristbandConfigInfo.SP_SIM_KEY, 1);
        byte[] number = "13800138000".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream call = new ByteArrayOutputStream();
        // The call packet is 0x2A, then the number's length byte, then its ASCII digits.
        call.write(0x2A);
        call.write(number.length);
        call.write(number, 0, number.length);
        band.push(call.toByteArray());
        waitFor(() -> band.callsPlaced() > 0);
        AppDriver.idle(300);
        // Waiting, then idling 300 ms, catches a duplicate call; exactly one must have been
        // placed.
        assertEquals(1, band.callsPlaced());
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:13800138000", dial.getDataString());
        shadowOf(app).clearNextStartedActivities();
        int placed = band.callsPlaced();
        // A 0x2A packet with a zero length must start no activity and place no call.
        band.push(new byte[]{0x2A, 0x00});
        AppDriver.idle(300);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(placed, band.callsPlaced());

        assertFalse(steps(0).isEmpty());
        // After the band pushes 0x09, AppDriver.steps(0) must end up empty and the stored bonded
        // device must be cleared.
        band.push(new byte[]{0x09});
        waitFor(() -> steps(0).isEmpty() && SPWristbandConfigInfo.getBondedDevice(app) == null);
    }

    private WristbandMainActivity launch() {
        // setup runs the activity through create, start and resume, so its views and tabs are live
        // when this returns.
        launched.add(Robolectric.buildActivity(WristbandMainActivity.class).setup());
        return launched.get(launched.size() - 1).get();
    }

    private static ListView deviceTab(WristbandMainActivity activity) {
        ((RadioButton) activity.findViewById(R.id.device)).setChecked(true);
        return activity.findViewById(R.id.lvWristbandDevice);
    }

    /** The list as shown: headers, and each band's name, state and whether its unbind control shows. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh by the adapter with no recycled view, so rows off screen are
            // read too.
            View row = list.getAdapter().getView(i, null, list);
            // Header rows are plain TextViews; device rows are found by their name view, and rows
            // with neither are skipped.
            if (row instanceof TextView) {
                rows.add(((TextView) row).getText().toString());
            } else if (row.findViewById(R.id.name) != null) {
                // For example, a connected band whose unbind control is visible reads as its name,
                // "Connected", then "unbind".
                rows.add(((TextView) row.findViewById(R.id.name)).getText() + " " + ((TextView) row.findViewById(R.id.connect_state)).getText()
                        + (row.findViewById(R.id.removeBond).getVisibility() == View.VISIBLE ? " unbind" : ""));
            }
        }
        return rows;
    }

    /** The threads that change the list, as they change it. */
    private static List<Thread> listUpdaters(ListView list) {
        // A CopyOnWriteArrayList lets observers on any thread add entries while the test thread
        // reads.
        List<Thread> updaters = new CopyOnWriteArrayList<>();
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                updaters.add(Thread.currentThread());
            }
        });
        return updaters;
    }

    private static int position(ListView list, String address) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView shown = row.findViewById(R.id.address);
            // Rows are matched on the address text, so headers, which lack that view, are passed
            // over.
            if (shown != null && address.contentEquals(shown.getText())) return i;
        }
        // Failing here names the missing address, rather than tapping a wrong row.
        throw new AssertionError(address + " not listed");
    }

    /** Taps a button of the dialog shown; its listener runs from the main looper. */
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapUnbind(ListView list) {
        // The click goes to the unbind control on a view the adapter builds for the band's row,
        // not on the list's on-screen child.
        list.getAdapter().getView(position(list, BandStandIn.ADDRESS), null, list).findViewById(R.id.removeBond).performClick();
    }

    /** Another advertiser in range: one advertisement (name, one 16-bit service) to the running LE scans. */
    private static void advertise(String address, String name, int service) {
        BluetoothAdapter adapter = adapter();
        // The shadow's name and LE type are set, so the device itself reports the same name as the
        // advertisement.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // Each advertising structure is a length byte covering the type byte and the data: "HID
        // band" gives 9, then type 0x09, then 8 name bytes, assuming one byte per character.
        record.write(name.length() + 1);
        record.write(0x09);
        record.write(name.getBytes(StandardCharsets.US_ASCII), 0, name.length());
        // The service list holds one 16-bit UUID, low byte first: 0x1812 is written as 0x12, 0x18.
        record.write(new byte[]{3, 0x03, (byte) service, (byte) (service >> 8)}, 0, 4);
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        // The callbacks are copied first, so a callback that stops its scan during delivery does
        // not change the list being looped over.
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowAdapter.getLeScanCallbacks())) {
            cb.onLeScan(device, -70, record.toByteArray());
        }
    }

    /** The adapter the app got from the phone's BluetoothManager. */
    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The phone paired with this device earlier. */
    private static BluetoothDevice paired(BluetoothDevice device) {
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        // The bond is marked both as created and as bonded, so the device looks paired whichever
        // of the two the app checks.
        shadow.setCreatedBond(true);
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        ShadowBluetoothAdapter adapter = Shadow.extract(adapter());
        // The adapter's existing bonded set is copied and extended, so pairing a second device
        // keeps the first.
        HashSet<BluetoothDevice> bonded = new HashSet<>(adapter().getBondedDevices());
        bonded.add(device);
        adapter.setBondedDevices(bonded);
        return device;
    }

    /** A finger pulls the list down past the header and lets go. */
    private static void pull(View view) {
        long t = SystemClock.uptimeMillis();
        // The pull distance is 500 dp in pixels, far enough past the header to trigger a refresh
        // on any density.
        float pulled = 500 * view.getResources().getDisplayMetrics().density;
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, (int) pulled},
                {MotionEvent.ACTION_UP, (int) pulled}}) {
            // All events share one down time and one event time, at x 100; at density 1, y goes
            // 100, 200, 600 and ends at 600 when the finger lifts.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, 100 + e[1], 0));
        }
    }
}
