/*
 * Drives the sport tab end to end against an emptied Realm store: runs are seeded with store, the
 * main screen is built and switched to the sport tab, and its totals are read back as text. The
 * first test records a run on the map screen by feeding location fixes straight into the app's
 * LocationManager listener, then checks the saved record and the refreshed tab. The second opens
 * the run list from the month total and then a run's details screen. Because the map screen is
 * built separately from main, main must be paused before it opens and resumed after it closes so
 * the tab reloads.
 */
package com.realsil.android.keepband.fragment;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.widget.ListView;
import android.widget.RadioButton;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.realsil.android.commmon.bean.PathRecord;
import com.realsil.android.commmon.bean.SportMotionRecord;
import com.realsil.android.db.DataManager;
import com.realsil.android.db.RealmHelper;
import com.realsil.android.keepband.AppDriver;
import com.realsil.android.keepband.R;
import com.realsil.android.keepband.activity.SportListActivity;
import com.realsil.android.keepband.activity.SportMapActivity;
import com.realsil.android.keepband.activity.SportRecordDetailsMapActivity;
import com.realsil.android.keepband.activity.WristbandMainActivity;
import com.realsil.android.keepband.util.DateUtils;
import com.realsil.android.keepband.utility.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static com.realsil.android.keepband.AppDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sport tab: this month's runs, recording a run on the map, the run list and a run's details. */
@RunWith(RobolectricTestRunner.class)
public class SportTabTest {

    /**
     * One day in milliseconds, 86,400,000; the trailing L makes the product a long so that sums
     * with epoch times stay in long arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Before
    public void setUp() {
        // Each test counts stored runs exactly, so the store must start with none.
        AppDriver.emptyRealm();
    }

    @After
    public void tearDown() {
        AppDriver.tearDown();
    }

    @Test
    public void recordingARunStoresItAndTheTabShowsIt() throws Exception {
        // The monthly totals count only runs from this time on, so a run 3 days before it belongs
        // to last month.
        long month = DateUtils.monthTimeInMillis();
        store(month - 3 * DAY, 9.0, "39.90,116.40");          // last month's run stays out
        store(month + 1000, 2.5, "39.90,116.40");
        AppDriver.band();
        ActivityController<WristbandMainActivity> main = Robolectric.buildActivity(WristbandMainActivity.class).setup();
        ((RadioButton) main.get().findViewById(R.id.sport)).setChecked(true);
        // Only the 2.5 km run is this month's, so both the last-run figure and the month total
        // show it and the 9 km run is left out.
        assertEquals("2.50", text(main.get(), R.id.last_num));
        assertEquals("Distance this month: 2.50km", text(main.get(), R.id.month_count));

        // Start and Stop with no fix keep nothing.
        SportMapActivity empty = openMap(main);
        // The first click starts recording and the second stops it; with no location fix between
        // them there is no track, and the count of 2 proves nothing was saved.
        empty.findViewById(R.id.iv_sport_start).performClick();
        idle(1000);
        empty.findViewById(R.id.iv_sport_start).performClick();
        assertEquals(2, runs().size());
        empty.findViewById(R.id.close).performClick();
        assertTrue(empty.isFinishing());
        // The map screen was built apart from main, so main is resumed by hand to play its return
        // to the front.
        main.resume();

        SportMapActivity map = openMap(main);
        map.findViewById(R.id.iv_sport_start).performClick();
        // Recording has to be running before the first fix arrives, or the fix would not count
        // toward the track.
        idle(300);
        double[][] track = {{39.9000, 116.4000}, {39.9050, 116.4000}, {39.9050, 116.4080}};
        float[] leg = new float[1];
        // The expected distance is summed with the same Location.distanceBetween over consecutive
        // points as the fixes are delivered: about 556 m north, then about 683 m east, a little
        // over 1.2 km in all.
        double metres = 0;
        for (int i = 0; i < track.length; i++) {
            if (i > 0) {
                Location.distanceBetween(track[i - 1][0], track[i - 1][1], track[i][0], track[i][1], leg);
                metres += leg[0];
            }
            fix(track[i][0], track[i][1]);
            idle(300);
        }
        // Locale.US keeps the decimal point a dot, matching the two-decimal kilometre figure on
        // the map screen.
        assertEquals(String.format(Locale.US, "%.2f", metres / 1000), text(map, R.id.tv_sport_map_distance));
        map.findViewById(R.id.iv_sport_start).performClick();
        main.resume();

        // The new run is read as the third entry because it starts after both seeded runs.
        List<SportMotionRecord> runs = runs();
        assertEquals(3, runs.size());
        SportMotionRecord run = runs.get(2);
        assertEquals(metres / 1000, run.getDistance(), 1e-6);
        // The duration is stored in whole seconds: the start-to-end span in milliseconds, divided
        // by 1000 with integer division.
        assertEquals((run.getmEndTime() - run.getmStartTime()) / 1000, run.getDuration());
        // The calorie figure is expected to be derived from the distance alone, 60 × km × 1.036.
        assertEquals(60 * run.getDistance() * 1.036, run.getCalorie(), 1e-6);
        // The path line joins points with ";" and a latitude with its longitude with ","; the
        // values are printed by Double.toString, so 39.9000 is written as 39.9.
        assertTrue(run.getPathLine().startsWith("39.9,116.4;") && run.getPathLine().endsWith("39.905,116.408"));
        assertEquals(String.format(Locale.US, "%.2f", run.getDistance()), text(main.get(), R.id.last_num));
        // After main resumes, the month total is the seeded 2.5 km plus the new run.
        assertEquals(String.format(Locale.US, "Distance this month: %.2fkm", 2.5 + run.getDistance()), text(main.get(), R.id.month_count));
    }

    @Test
    public void theRunListOpensARunWithItsTrack() throws Exception {
        long month = DateUtils.monthTimeInMillis();
        store(month + 2000, 3.0, "39.90,116.40");
        store(month - DAY, 9.0, "39.90,116.40");
        // This run starts before the 3 km one, so it heads the list; its middle point "oops" is
        // not a coordinate pair and is dropped when the track is drawn.
        store(month + 1000, 4.0, "39.90,116.40;oops;39.91,116.41");   // a malformed point is skipped
        AppDriver.band();
        WristbandMainActivity main = Robolectric.buildActivity(WristbandMainActivity.class).setup().get();
        ((RadioButton) main.findViewById(R.id.sport)).setChecked(true);
        // The month total is the way into the run list.
        main.findViewById(R.id.month_count).performClick();
        SportListActivity list = AppDriver.nextScreen(main, SportListActivity.class);
        ListView rows = list.findViewById(R.id.list);
        // A ListView in Robolectric creates its rows only when asked, so populateItems must run
        // before getCount and getChildAt see them.
        shadowOf(rows).populateItems();
        // Two rows: the run from the day before the month is excluded, and the rest are in
        // start-time order.
        assertEquals(2, rows.getCount());
        assertEquals("4.00 km", AppDriver.text(rows.getChildAt(0), R.id.tv_sport_distance));
        assertEquals("3.00 km", AppDriver.text(rows.getChildAt(1), R.id.tv_sport_distance));
        shadowOf(rows).performItemClick(0);
        SportRecordDetailsMapActivity details = AppDriver.nextScreen(list, SportRecordDetailsMapActivity.class);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(month)), text(details, R.id.tv_detail_date));
        assertEquals("4.00", text(details, R.id.tv_detail_distance));
        // store gives every run 1800 s, shown as 00:30:00, and a speed of km × 2, so 4 km reads
        // 8.00.
        assertEquals("00:30:00", text(details, R.id.tv_detail_duration));
        assertEquals("8.00", text(details, R.id.tv_detail_speed));
        PathRecord shown = details.getIntent().getParcelableExtra("sport_data");
        // The details screen receives the run as a PathRecord extra; its path holds only the two
        // readable points.
        assertEquals("[lat/lng: (39.9,116.4), lat/lng: (39.91,116.41)]", shown.getPathline().toString());
    }

    private SportMapActivity openMap(ActivityController<WristbandMainActivity> main) {
        // The go button starts the map screen; the intent it started is taken from main's shadow
        // and checked before being used.
        main.get().findViewById(R.id.go).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SportMapActivity.class.getName(), intent.getComponent().getClassName());
        // The map screen now covers main, so main is paused as the system would pause it.
        main.pause();
        return Robolectric.buildActivity(SportMapActivity.class, intent).setup().get();
    }

    /** The location service reports this position to the app's LocationManager. */
    private static void fix(double latitude, double longitude) throws ReflectiveOperationException {
        // The listener is private to the LocationManager singleton, so it is reached through
        // reflection and called directly with a made-up fix.
        Field field = LocationManager.class.getDeclaredField("locationListener");
        field.setAccessible(true);
        AMapLocation location = new AMapLocation("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        ((AMapLocationListener) field.get(LocationManager.getInstance())).onLocationChanged(location);
    }

    /**
     * Seeds a finished 30-minute run starting at start; its date tag is the start date in
     * yyyy-MM-dd.
     */
    private static void store(long start, double km, String path) {
        SportMotionRecord record = new SportMotionRecord();
        record.setmStartTime(start);
        record.setmEndTime(start + 1800 * 1000L);
        record.setDuration(1800);
        record.setDistance(km);
        record.setSpeed(km * 2);
        record.setPathLine(path);
        record.setDateTag(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(start)));
        // Each write opens its own DataManager and closes its Realm afterwards, so no open
        // instance is left for the app or the next call.
        DataManager dataManager = new DataManager(new RealmHelper());
        dataManager.insertSportRecord(record);
        dataManager.closeRealm();
    }

    private static List<SportMotionRecord> runs() {
        DataManager dataManager = new DataManager(new RealmHelper());
        // The upper bound lies a day past now, so a run recorded moments ago is always inside the
        // range.
        List<SportMotionRecord> runs = dataManager.queryRecordList(0, 0, System.currentTimeMillis() + DAY);
        dataManager.closeRealm();
        return runs;
    }

    private static String text(Activity activity, int id) {
        // Searching from the decor view covers every view of the activity's window.
        return AppDriver.text(activity.getWindow().getDecorView(), id);
    }
}
