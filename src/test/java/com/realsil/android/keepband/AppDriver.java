/*
 * Helpers that run the whole app against a BandStandIn band and the local host servers. Waiting
 * happens in 50 ms real-time steps that each flush the band and advance the main looper, so worker
 * threads, band replies and UI work move forward together. band() resets static state that would
 * otherwise leak between tests sharing one JVM, connectedMain brings a bound band to a logged-in
 * link, and tearDown ends both. PhoneStore answers the app's contacts and SMS queries from one
 * in-memory database.
 */
package com.realsil.android.keepband;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.realsil.android.keepband.activity.WristbandMainActivity;
import com.realsil.android.keepband.greendao.SportData;
import com.realsil.android.keepband.host.BandStandIn;
import com.realsil.android.keepband.host.HostServer;
import com.realsil.android.keepband.linkloss.LinkLossHelper;
import com.realsil.android.keepband.redirect.DataSendTask;
import com.realsil.android.keepband.utility.GlobalGreenDAO;
import com.realsil.android.keepband.utility.WristbandManager;

import io.realm.Realm;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app in the tests as its user would: the band in range, the servers up, waiting in real time. */
public final class AppDriver {

    private AppDriver() {
    }

    /** Lets the app's threads, the band and the main looper run for about this long. */
    public static void idle(long millis) throws InterruptedException {
        // One step per started 50 ms: idle(120) steps at 0, 50 and 100, about 150 ms of real time
        // and 300 ms of looper time.
        for (long t = 0; t < millis; t += 50) {
            step();
        }
    }

    private static void step() throws InterruptedException {
        // Real sleep lets the app's own threads run; the looper is then advanced 100 ms, twice the
        // real time slept.
        Thread.sleep(50);
        BandStandIn band = BandStandIn.get();
        if (band != null) {
            band.flush();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The app's worker threads pace themselves in real time, so this waits in real time too (10 s at most). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 200 steps of 50 ms make the 10 s limit; the last check also catches a condition that
        // turned true on the final step, and the assert fails the test if it never did.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            step();
        }
        assertTrue(done.getAsBoolean());
    }

    /** True once the band has received a packet that starts with these bytes. */
    public static boolean received(BandStandIn band, int... start) {
        return band.received().stream().anyMatch(packet -> startsWith(packet, start));
    }

    public static boolean startsWith(byte[] packet, int... start) {
        // A packet shorter than the prefix never matches; an empty prefix matches any packet.
        if (packet.length < start.length) return false;
        for (int i = 0; i < start.length; i++) {
            // Java bytes are signed, so each is masked to 0..255: a received 0x86 is -122 as a
            // byte and is compared as 134.
            if ((packet[i] & 0xFF) != start[i]) return false;
        }
        return true;
    }

    /** Starts the servers and puts the band in range. */
    public static BandStandIn band() throws Exception {
        // Each launch of the app has its own process, so its own EventBus. Here the JVM stays, and a bus
        // whose main-thread message was dropped with an earlier test's looper delivers no more events.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        // With the static default cleared, the next EventBus.getDefault() builds a fresh bus.
        bus.setAccessible(true);
        bus.set(null, null);
        // nor the screens of an earlier launch, which stay registered to the link (a mine tab's getFunction on connect)
        Field screens = WristbandManager.class.getDeclaredField("mCallbacks");
        // The list is cleared on the singleton itself, so screens built next register on an empty
        // list.
        screens.setAccessible(true);
        ((List<?>) screens.get(WristbandManager.getInstance())).clear();
        // nor does a new process find the packets an earlier one still waited answers for (a same-payload packet is not sent again)
        Field tasks = DataSendTask.class.getDeclaredField("taskList"), lock = DataSendTask.class.getDeclaredField("listLock");
        tasks.setAccessible(true);
        lock.setAccessible(true);
        // The map is cleared while holding the lock object DataSendTask keeps in listLock.
        synchronized (lock.get(null)) {
            ((Map<?, ?>) tasks.get(null)).clear();
        }
        // The servers start before the band is installed; the returned band is what the test then
        // drives.
        HostServer.start();
        return BandStandIn.install(RuntimeEnvironment.getApplication());
    }

    /**
     * The main screen of a phone that bound this band earlier: its home tab scans, connects and logs
     * in by itself; returns once the after-login sync has reached the band.
     */
    public static WristbandMainActivity connectedMain(BandStandIn band) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The device is saved first, so the new main screen finds a previously bound band.
        LinkLossHelper.saveBluetoothDevice(app, band.device());
        WristbandMainActivity activity = Robolectric.buildActivity(WristbandMainActivity.class).setup().get();
        // Returns only once the link is ready and the band has received a packet starting 0x01
        // 0x06.
        waitFor(() -> WristbandManager.getInstance().isReady() && received(band, 0x01, 0x06));
        return activity;
    }

    /** The band walks off, which closes this screen, then comes back and logs in again. */
    public static void walkOffAndBack(BandStandIn band, Activity screen) throws InterruptedException {
        band.setInRange(false);
        // With the band out of range, the screen must finish before the band returns.
        waitFor(screen::isFinishing);
        band.setInRange(true);
        waitFor(() -> WristbandManager.getInstance().isReady());
    }

    /** The screen `from` started last, which must be of this class, brought up as Android would. */
    public static <T extends Activity> T nextScreen(Activity from, Class<T> type) {
        // Takes the intent off the shadow's queue; if the screen started nothing, the intent is
        // null and getComponent throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The text shown by the view of this id under `view`. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The steps stored for the day so many days ago. */
    public static List<SportData> steps(int daysAgo) {
        Calendar day = Calendar.getInstance();
        // Calendar.add rolls across month and year ends, and its months start at 0, hence the +1:
        // on 1 March, daysAgo 1 loads month 2, day 28 or 29.
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return GlobalGreenDAO.getInstance().loadSportDataByDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
                day.get(Calendar.DAY_OF_MONTH));
    }

    /** Empties the Realm store (runs, heart-rate readings): it outlives a test in this JVM. */
    public static void emptyRealm() {
        Realm realm = Realm.getDefaultInstance();
        // Realm allows writes only inside a transaction.
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
    }

    /** Ends what a test left running: the link, the band and the servers. */
    public static void tearDown() {
        // The link is closed before the band and servers are removed.
        WristbandManager.getInstance().close();
        BandStandIn.uninstall();
        HostServer.stop();
    }

    /**
     * The phone's contacts ("com.android.contacts": phones, and the filter by number) and SMS ("sms") providers,
     * one in-memory database behind both; an insert notifies the URI's observers, as the system's providers do.
     */
    public static class PhoneStore extends android.content.ContentProvider {
        /**
         * Static, so both provider registrations share it; install must run before any query or
         * insert.
         */
        private static android.database.sqlite.SQLiteDatabase db;
        /** Every cursor the app was handed since install. */
        public static final List<android.database.Cursor> cursors = new java.util.ArrayList<>();

        public static void install() {
            // A null path gives an in-memory database, so every install starts empty.
            db = android.database.sqlite.SQLiteDatabase.create(null);
            cursors.clear();
            db.execSQL("create table phones (display_name text, data1 text)");
            db.execSQL("create table sms (address text, person text, body text, type integer, date integer)");
            // One class serves both authorities; query and insert tell them apart by the URI's
            // authority.
            Robolectric.setupContentProvider(PhoneStore.class, android.provider.ContactsContract.AUTHORITY);
            Robolectric.setupContentProvider(PhoneStore.class, "sms");
        }

        public static void addContact(String name, String number) {
            android.content.ContentValues row = new android.content.ContentValues();
            row.put("display_name", name);
            row.put("data1", number);
            db.insert("phones", null, row);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.Cursor cursor;
            if ("sms".equals(uri.getAuthority())) {
                cursor = db.query("sms", projection, selection, args, null, null, order);
            } else if (uri.getPathSegments().contains("filter")) {
                // A filter URI carries the number as its last segment; it must equal data1
                // exactly, and the caller's selection and args are ignored.
                cursor = db.query("phones", projection, "data1 = ?", new String[]{uri.getLastPathSegment()}, null, null, order);
            } else {
                cursor = db.query("phones", projection, selection, args, null, null, order);
            }
            // Cursors are kept, not closed, so a test can inspect each one afterwards.
            cursors.add(cursor);
            return cursor;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            long id = db.insert(uri.getAuthority().equals("sms") ? "sms" : "phones", null, values);
            // Observers on the URI are notified, so the app reacts to a new row as it would on a
            // phone.
            getContext().getContentResolver().notifyChange(uri, null);
            return android.content.ContentUris.withAppendedId(uri, id);
        }

        @Override
        public String getType(android.net.Uri uri) {
            // getType, delete and update do nothing: no type, and delete and update report 0 rows.
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
