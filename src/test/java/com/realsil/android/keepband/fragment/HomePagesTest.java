/*
 * Robolectric tests of the home tab's pages, driven through a simulated band from AppDriver: a
 * test sets the band's steps, sleep, type or heart rate, builds the main screen, waits until the
 * pages or the store show the sync, and then changes the band (out of range, a pushed packet) to
 * check what follows. freshStart clears the store and the static page and DataRecv references
 * before each test, and tearDown restores the JVM-wide default time zone and locale that clockAt
 * and the Chinese-locale test change. Helpers read the sleep store by day, draw views into bitmaps
 * to see whether the ECG trace scrolls or what text the ring draws, and fetch the view pager.
 */
package com.realsil.android.keepband.fragment;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.neurosky.AlgoSdk.NskAlgoSdk;
import com.realsil.android.keepband.AppDriver;
import com.realsil.android.keepband.R;
import com.realsil.android.keepband.activity.WristbandMainActivity;
import com.realsil.android.keepband.greendao.SleepData;
import com.realsil.android.keepband.heartbeat.EcgFragment;
import com.realsil.android.keepband.heartbeat.HeartBeatActivity;
import com.realsil.android.keepband.heartbeat.WristbandHomeFragmentHeartbeat;
import com.realsil.android.keepband.host.BandStandIn;
import com.realsil.android.keepband.redirect.DataRecv;
import com.realsil.android.keepband.sleep.WristbandHomeFragmentSleep;
import com.realsil.android.keepband.sport.WristbandHomeFragmentSport;
import com.realsil.android.keepband.utility.BandDevice;
import com.realsil.android.keepband.utility.GlobalGreenDAO;
import com.realsil.android.keepband.utility.WristbandManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static com.realsil.android.keepband.AppDriver.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home tab's pages: steps and sleep from the band's sync, the pages a band's functions add, share. */
@RunWith(RobolectricTestRunner.class)
public class HomePagesTest {
    private final TimeZone zone = TimeZone.getDefault();
    private final Locale locale = Locale.getDefault();

    /**
     * In the app a new main screen comes with a new process (the home page exits it); here the JVM
     * stays, so DataRecv would keep refreshing the pages of an earlier test, and the store holds its
     * syncs.
     */
    @Before
    public void freshStart() throws Exception {
        // Without this, a night or day synced in an earlier test would still be in the singleton
        // store and would change the record counts checked below.
        emptyStore();
        for (String name : new String[]{"sportTopInstance", "sleepTopInstance", "isAllInstanceGot"}) {
            Field field = DataRecv.class.getDeclaredField(name);
            field.setAccessible(true);
            // The one field named with "is" is a boolean and gets false; the two page references
            // get null, so DataRecv holds no page of an earlier test.
            field.set(DataRecv.getInstance(), name.startsWith("is") ? (Object) false : null);
        }
        for (Class<?> page : new Class<?>[]{WristbandHomeFragmentSport.class, WristbandHomeFragmentSleep.class}) {
            Field field = page.getDeclaredField("instance");
            field.setAccessible(true);
            // The static field is cleared with a null target, so getInstance() afterwards can only
            // return a page of this test's main screen.
            field.set(null, null);
        }
    }

    @After
    public void tearDown() {
        AppDriver.tearDown();
        emptyStore();
        // clockAt replaces the JVM's default zone and the ECG test replaces the default locale, so
        // both are put back for the tests that follow.
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    private static void emptyStore() {
        GlobalGreenDAO.getInstance().deleteAllSportData();
        GlobalGreenDAO.getInstance().deleteAllSleepData();
    }

    /** Sets the phone's clock to this hour of today, by the time zone, as Calendar reads it. */
    private void clockAt(int hour) {
        // The calendar is read in the saved original zone, not the current default, so repeated
        // calls in one test still start from the real clock.
        Calendar want = Calendar.getInstance(zone);
        want.set(Calendar.HOUR_OF_DAY, hour);
        want.set(Calendar.MINUTE, 0);
        // wall is the wanted local time written as if it were UTC; the offset of the new zone is
        // that minus the real now. Example: in UTC at 09:30 with hour 14, want is 14:00 today,
        // wall − now is +4 h 30 min, and in the new "phone" zone now reads 14:00.
        long wall = want.getTimeInMillis() + zone.getOffset(want.getTimeInMillis());
        TimeZone.setDefault(new SimpleTimeZone((int) (wall - System.currentTimeMillis()), "phone"));
    }

    private static List<SleepData> night(int daysAgo) {
        // Calendar.getInstance() uses the default zone, which clockAt may have changed, so the day
        // counted back is the phone's day.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        // Calendar.MONTH counts from 0, so 1 is added for the store's month.
        return GlobalGreenDAO.getInstance().loadSleepDataByDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    private static ViewPager pager(WristbandMainActivity main) {
        return main.findViewById(R.id.vp_container);
    }

    @Test
    public void stepAndSleepPagesShowTheSyncAndALaterSync() throws Exception {
        // 14:00 keeps the sleep sync clear of the before-10:00 rule tested below, so a night lands
        // under its own day.
        clockAt(14);
        BandStandIn band = AppDriver.band();
        band.setSteps(0, 5000);
        band.setSleep(0, 100, 400, 2);
        AppDriver.connectedMain(band);
        View steps = WristbandHomeFragmentSport.getInstance().getView();
        View sleep = WristbandHomeFragmentSleep.getInstance().getView();
        // The assertions below run only once both syncs have arrived: today's step text and three
        // sleep records stored for six days back.
        AppDriver.waitFor(() -> text(steps, R.id.tv_sport_step).equals("5000") && night(6).size() == 3);
        assertEquals("2.75", text(steps, R.id.tv_sport_distance));
        assertEquals("170.94", text(steps, R.id.tv_sport_calories));
        // The band's 100 deep minutes show as 1h 40min and its 400 total minutes as 6h 40min; 2 is
        // the wake-up count passed to setSleep.
        assertEquals("1h 40min", text(sleep, R.id.tv_sleep_deep));
        assertEquals("6h 40min", text(sleep, R.id.tv_sleep_total));
        assertEquals("2", text(sleep, R.id.tv_sleep_wakeup));

        // the band walks off and comes back: the next login syncs again
        band.setSteps(0, 6000);
        band.setSleep(0, 110, 420, 1);
        band.setInRange(false);
        // Waiting for the disconnect makes sure the reconnect below is a new login, which starts a
        // new sync.
        AppDriver.waitFor(() -> !WristbandManager.getInstance().isConnect());
        band.setInRange(true);
        // The second sync's 420 minutes are expected as 7h 00min.
        AppDriver.waitFor(() -> text(steps, R.id.tv_sport_step).equals("6000") && text(sleep, R.id.tv_sleep_total).equals("7h 00min"));
        // One record for today after two syncs: the later sync replaces the day's record rather
        // than adding a second one.
        assertEquals(1, AppDriver.steps(0).size());
        assertEquals(3, night(0).size());

        // a sync packet cut short is ignored
        band.push(new byte[]{1, 0, 0x1F, 0x40});
        AppDriver.idle(500);
        assertEquals("6000", text(steps, R.id.tv_sport_step));
        // Both the page and the stored record still hold the earlier 6000 steps after the short
        // packet.
        assertEquals(6000, AppDriver.steps(0).get(0).getStepCount());
    }

    @Test
    public void beforeTenTheSleepPageShowsTheNightOfTodaysSync() throws Exception {
        clockAt(8);
        BandStandIn band = AppDriver.band();
        band.setSleep(0, 100, 400, 2);
        AppDriver.connectedMain(band);
        View sleep = WristbandHomeFragmentSleep.getInstance().getView();
        // before 10:00 a night is filed under the day before its sync: 6 days ago lands 7 days back
        AppDriver.waitFor(() -> night(7).size() == 3);
        AppDriver.idle(300);
        // At 08:00 the night synced today is filed under yesterday, so night(1) holds its 400
        // minutes.
        assertEquals(400, night(1).get(0).getMinutes());
        assertEquals("1h 40min", text(sleep, R.id.tv_sleep_deep));
        assertEquals("6h 40min", text(sleep, R.id.tv_sleep_total));
        assertEquals("2", text(sleep, R.id.tv_sleep_wakeup));
    }

    @Test
    public void bandWithoutHeartRateSensorLeavesTwoPages() throws Exception {
        // The flag is set first so the test sees the page count fall from the heart-rate layout to
        // 2 once the band reports type 2.
        BandDevice.getInstance().isSupportXinLv = true; // as on a first start: the heart-rate page is shown
        BandStandIn band = AppDriver.band();
        band.setBandType(2);
        WristbandMainActivity main = AppDriver.connectedMain(band);
        ViewPager pager = pager(main);
        // The pager is built before the band's type arrives, so the count is awaited instead of
        // read at once.
        AppDriver.waitFor(() -> pager.getAdapter().getCount() == 2);
        TabLayout tabs = main.findViewById(R.id.tab_menu);
        assertEquals(2, tabs.getTabCount());
        assertEquals(main.getString(R.string.step_title), tabs.getTabAt(0).getText());
        assertEquals(main.getString(R.string.sleep_title), tabs.getTabAt(1).getText());
    }

    /** The samples the NeuroSky page hands the algorithm first (the stand-in drops them). */
    @Implements(NskAlgoSdk.class)
    public static class AlgoInput {
        /**
         * Holds a copy of the first call's samples only; later calls leave it as it is. It is
         * static and never reset in this file.
         */
        static short[] first;

        @Implementation
        protected static int NskAlgoDataStream(int type, short[] data, int length) {
            // The copy is cut to length, so samples past length in the passed array are not
            // compared.
            if (first == null) first = Arrays.copyOf(data, length);
            // Every call returns -3, so the samples reach this shadow but are not processed
            // further.
            return -3;
        }
    }

    @Test
    @Config(qualifiers = "zh-rCN", shadows = AlgoInput.class, instrumentedPackages = "com.neurosky.AlgoSdk")
    public void ecgBandAddsTheEcgPageAndNeuroSkyIsRefused() throws Exception {
        // Both the resource qualifier and the JVM default are set to Chinese, matching the locale
        // this band setup expects.
        Locale.setDefault(Locale.CHINA);
        BandStandIn band = AppDriver.band();
        WristbandMainActivity main = AppDriver.connectedMain(band);
        ViewPager pager = pager(main);
        AppDriver.waitFor(() -> pager.getAdapter().getCount() == 4);
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        int at = 2;
        // The ECG page's index is searched from 2 onward, after the step and sleep pages, instead
        // of being fixed.
        while (!(adapter.getItem(at) instanceof EcgFragment)) {
            at++;
        }
        assertEquals(main.getString(R.string.heart_beat_title), adapter.getPageTitle(at));
        EcgFragment ecg = (EcgFragment) adapter.getItem(at);
        pager.setCurrentItem(at);
        // The idle lets the pager create the page's view before path_view is looked up.
        AppDriver.idle(200);
        View trace = ecg.getView().findViewById(R.id.path_view);

        // the NeuroSky page, as the home page makes it
        WristbandHomeFragmentHeartbeat neuroSky = new WristbandHomeFragmentHeartbeat();
        main.getSupportFragmentManager().beginTransaction().add(R.id.main_content, neuroSky).commitNow();
        // Adding the NeuroSky page initialises the SDK at once; with the shadow in place both
        // setup steps fail and each shows its toast.
        assertTrue(ShadowToast.showedToast("Failed to initialize the SDK, code = -2"));
        assertTrue(ShadowToast.showedToast("Failed to set the sampling rate"));

        TextView start = neuroSky.getView().findViewById(R.id.start);
        start.performClick();
        // START sends the band [13 01]; the button then reads STOP.
        AppDriver.waitFor(() -> AppDriver.received(band, 0x13, 0x01));
        assertEquals("STOP", start.getText().toString());
        AppDriver.waitFor(() -> moves(trace));
        // the band's first 9 samples, each in its place: a beat (900, -300), then 40s
        assertArrayEquals(new short[]{900, -300, 40, 40, 40, 40, 40, 40, 40}, AlgoInput.first);
        // a frame adds a 200 px segment only as the last one scrolls into view
        ShadowLog.clear();
        for (int i = 0; i < 20; i++) {
            moves(trace);
        }
        // Twenty redraws may log at most one dev_log line, so a segment is not added on every
        // frame.
        assertTrue(ShadowLog.getLogsForTag("dev_log").size() <= 1);
        start.performClick();
        AppDriver.waitFor(() -> AppDriver.received(band, 0x13, 0x00));
        AppDriver.idle(300);
        assertEquals("START", start.getText().toString());
        // After [13 00] and START the trace no longer scrolls between draws.
        assertFalse(moves(trace));
        // back on the first page the pages beyond are let go (the heart-rate page stops listening)
        pager.setCurrentItem(0);
        AppDriver.idle(200);
        // back on the ECG page: one listener takes the band's [26 01]
        pager.setCurrentItem(at);
        AppDriver.idle(200);
        ShadowLog.clear();
        // With exactly one feibing log for this push, leaving the page and coming back has not
        // left a second listener registered.
        band.push(new byte[]{0x26, 1});
        AppDriver.idle(300);
        assertEquals(1, ShadowLog.getLogsForTag("feibing").size());
        // the band walks off: the running trace stops, and stopped it asks for no more frames
        View again = ecg.getView().findViewById(R.id.path_view);
        band.setInRange(false);
        AppDriver.waitFor(() -> !WristbandManager.getInstance().isConnect());
        moves(again);
        AppDriver.idle(100);
        // The first draw after the disconnect may still scroll; the flag is cleared after it so
        // the check below sees only later frames.
        shadowOf(again).clearWasInvalidated();
        assertFalse(moves(again));
        AppDriver.idle(100);
        // No invalidate after the stopped draw means the view no longer schedules frames.
        assertFalse(shadowOf(again).wasInvalidated());
    }

    /** True while the ECG trace scrolls on (it does from [26 01] until [26 00]). */
    private static boolean moves(View trace) {
        int x = trace.getScrollX();
        // One pixel is added to each side because Bitmap.createBitmap rejects a zero width or
        // height, as an unlaid-out view would give. The view's scroll changes during draw while
        // the trace runs, which the before-and-after comparison detects.
        trace.draw(new Canvas(Bitmap.createBitmap(trace.getWidth() + 1, trace.getHeight() + 1, Bitmap.Config.ARGB_8888)));
        return trace.getScrollX() != x;
    }

    @Test
    public void pulseScreenShowsTheBandsPulse() throws Exception {
        BandStandIn band = AppDriver.band();
        band.setBandType(3);
        band.setHeartRate(66);
        AppDriver.connectedMain(band);
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<HeartBeatActivity> screen = Robolectric.buildActivity(HeartBeatActivity.class,
                new Intent(app, HeartBeatActivity.class)).setup();
        HeartBeatActivity pulse = screen.get();
        pulse.findViewById(R.id.heart_beat_title).performClick();
        // The request reaches the band as [0F 01]; the ring then draws the band's 66 with two
        // spaces before bpm.
        AppDriver.waitFor(() -> AppDriver.received(band, 0x0F, 0x01) && shown(pulse.findViewById(R.id.heart_beat_bar)).equals("66  bpm"));
        // the run ends (3 requests, 24 s ring): a later reading is no longer taken
        AppDriver.idle(2500);
        // Idling the main looper 25 s moves past the end of the run so the pushed reading of 90
        // arrives after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        band.push(new byte[]{0x0F, 90});
        AppDriver.idle(300);
        assertEquals("66  bpm", shown(pulse.findViewById(R.id.heart_beat_bar)));
        // The screen is paused and stopped so its measuring ends before the next test.
        screen.pause().stop();
    }

    /** The text the ring draws. */
    private static String shown(View ring) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(ring.getWidth() + 1, ring.getHeight() + 1, Bitmap.Config.ARGB_8888));
        ring.draw(canvas);
        // Only the first text drawn on the canvas is read, so the ring's pulse text must come
        // before any other text it draws.
        return shadowOf(canvas).getDrawnTextEvent(0).text;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareSavesTheScreenAndOpensTheChooser() throws Exception {
        AppDriver.band();
        // No band is connected here: sharing works without one.
        WristbandMainActivity main = Robolectric.buildActivity(WristbandMainActivity.class).setup().get();
        AppDriver.idle(300);
        main.findViewById(R.id.ivShare).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no chooser: " + ShadowToast.getTextOfLatestToast(), chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent, whose stream extra is the picture's content Uri.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", picture.getScheme());
        assertEquals(main.getPackageName() + ".fileprovider", picture.getAuthority());
        // a PNG as large as the screen, in the app's own pictures folder
        File saved = new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), picture.getLastPathSegment());
        View screen = main.getWindow().getDecorView();
        try (DataInputStream png = new DataInputStream(new FileInputStream(saved))) {
            // This is the first four bytes of the PNG signature; skipping the other four signature
            // bytes plus the IHDR chunk's length and type leaves the width and the height, each
            // read as a 4-byte big-endian int.
            assertEquals(0x89504E47, png.readInt());
            png.skipBytes(12);
            assertEquals(screen.getWidth(), png.readInt());
            assertEquals(screen.getHeight(), png.readInt());
        }
    }
}
