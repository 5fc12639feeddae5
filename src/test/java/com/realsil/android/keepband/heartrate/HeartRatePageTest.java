/*
 * Drives the third page of the home pager, where one tap measures heart rate, blood values and
 * temperature on a connected BandStandIn. The first test checks the shown values, one Realm
 * HeartrateBean per measured type, the upload received by HostServer, and the refusal when the
 * band is out of range. The second measures on two days by moving the default time zone, then
 * steps a chart activity between those days. pager is kept so tearDown can move off the page, and
 * the real time zone is kept so it can be restored.
 */
package com.realsil.android.keepband.heartrate;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.realsil.android.keepband.AppDriver;
import com.realsil.android.keepband.HeartrateBean;
import com.realsil.android.keepband.R;
import com.realsil.android.keepband.activity.WristbandMainActivity;
import com.realsil.android.keepband.host.BandStandIn;
import com.realsil.android.keepband.host.HostServer;
import com.realsil.android.keepband.utility.GlobalGreenDAO;
import com.realsil.android.keepband.utility.WristbandManager;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static com.realsil.android.keepband.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The heart-rate page of the home tab: a measurement shown, stored and uploaded, and its history chart. */
@RunWith(RobolectricTestRunner.class)
public class HeartRatePageTest {
    /**
     * Captured when the test object is built, before clockAt replaces the default zone, so it
     * always holds the real zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Stays null when a test never opens the page, and tearDown then skips the page change.
     */
    private ViewPager pager;

    @Before
    public void emptyStore() {
        AppDriver.emptyRealm();
    }

    @After
    public void tearDown() {
        // back on the first page the heart-rate page is let go and stops listening (the main
        // screen outlives the test here)
        if (pager != null) {
            // Moving to page 0 and running the main looper lets the pager drop the heart-rate page
            // so it stops listening before the next test.
            pager.setCurrentItem(0);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AppDriver.tearDown();
        // Connecting makes the app sync sport and sleep data into GreenDAO, which emptyRealm does
        // not clear.
        GlobalGreenDAO.getInstance().deleteAllSportData(); // the syncs of this test
        GlobalGreenDAO.getInstance().deleteAllSleepData();
        TimeZone.setDefault(zone);
    }

    /** Sets the phone's clock to 14:00 of a day, by the time zone, as Calendar and the date formats read it. */
    private void clockAt(int daysAgo) {
        // Worked example in a UTC+8 zone at 10:00, daysAgo 0: want is 14:00 today, 4 h from now;
        // adding the 8 h offset gives wall 12 h ahead of now, so a fixed zone of +12 h shows the
        // current instant as 14:00. The system clock itself never moves.
        Calendar want = Calendar.getInstance(zone);
        want.add(Calendar.DAY_OF_MONTH, -daysAgo);
        want.set(Calendar.HOUR_OF_DAY, 14);
        want.set(Calendar.MINUTE, 0);
        long wall = want.getTimeInMillis() + zone.getOffset(want.getTimeInMillis());
        // The offset is cast to int; milliseconds for a gap of a day or two stay far inside the
        // int range.
        TimeZone.setDefault(new SimpleTimeZone((int) (wall - System.currentTimeMillis()), "phone"));
    }

    /** The heart-rate page of a connected band, shown. */
    private View heartRatePage(BandStandIn band) throws InterruptedException {
        WristbandMainActivity main = AppDriver.connectedMain(band);
        pager = main.findViewById(R.id.vp_container);
        // The pager gets its pages only once the connected screen has loaded, so the test waits
        // for all three before selecting the third.
        AppDriver.waitFor(() -> pager.getAdapter().getCount() == 3);
        pager.setCurrentItem(2);
        // Lets the pager attach the fragment so that getView returns a created view.
        AppDriver.idle(300);
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(2).getView();
    }

    private static String stored(int type) {
        // Asserts exactly one row of the type, so a repeated save would fail the test.
        List<HeartrateBean> beans = Realm.getDefaultInstance().where(HeartrateBean.class).equalTo("type", type).findAll();
        assertEquals(1, beans.size());
        return beans.get(0).getValue();
    }

    @Test
    public void measurementIsShownStoredAndUploaded() throws Exception {
        BandStandIn band = AppDriver.band();
        band.setHeartRate(81);
        // The last argument is expected back as the stored type-4 value and as the upload's
        // fatigue field.
        band.setBlood(125, 82, 97, 3);
        // The temperature is given in tenths of a degree: 366 is shown as 36.6℃.
        band.setTemperature(366);
        View view = heartRatePage(band);

        view.findViewById(R.id.heart_beat_bar).performClick();
        // Temperature is the last value shown, so once it appears the other figures on the page
        // have been set.
        AppDriver.waitFor(() -> AppDriver.received(band, 0x0F, 0x01) && text(view, R.id.temp_text).equals("36.6℃"));
        assertEquals("81bpm", text(view, R.id.heartrate_text));
        assertEquals("125/82mmHg", text(view, R.id.pressure_text));
        assertEquals("97%", text(view, R.id.oxygen_text));
        // The test expects type 1 for heart rate, 2 for oxygen, 3 for pressure as high/low, 4 for
        // fatigue and 5 for temperature.
        assertEquals("81", stored(1));
        assertEquals("97", stored(2));
        assertEquals("125/82", stored(3));
        assertEquals("3", stored(4));
        assertEquals("36.6", stored(5));
        // The upload arrives without a fixed delay, so the test waits until at least one is
        // present, then reads the first.
        AppDriver.waitFor(() -> !HostServer.uploads().isEmpty());
        Map<String, String> upload = HostServer.uploads().get(0);
        assertEquals(BandStandIn.ADDRESS, upload.get("cardId"));
        assertEquals("81", upload.get("heartRate"));
        assertEquals("125", upload.get("highBlood"));
        assertEquals("82", upload.get("lowBlood"));
        assertEquals("97", upload.get("oxygenBlood"));
        assertEquals("3", upload.get("fatigue"));

        // without the band a tap only says so
        band.setInRange(false);
        // The app must have noticed the disconnection itself before the tap, or the tap would
        // still find a band.
        AppDriver.waitFor(() -> !WristbandManager.getInstance().isConnect());
        AppDriver.idle(300);
        // Counting the band's received commands before the tap shows that the tap adds none.
        int sent = band.received().size();
        view.findViewById(R.id.heart_beat_bar).performClick();
        AppDriver.idle(300);
        assertEquals(view.getContext().getString(R.string.please_connect_band), ShadowToast.getTextOfLatestToast());
        assertEquals(sent, band.received().size());
    }

    @Test
    public void chartShowsADayOfATypeWithPreviousAndNext() throws Exception {
        // The first measurement is taken at 14:00 yesterday, the second at 14:00 today.
        clockAt(1);
        BandStandIn band = AppDriver.band();
        band.setBlood(130, 85, 96, 2);
        View view = heartRatePage(band);
        view.findViewById(R.id.heart_beat_bar).performClick();
        AppDriver.waitFor(() -> text(view, R.id.pressure_text).equals("130/85mmHg"));
        clockAt(0);
        band.setBlood(118, 76, 98, 1);
        view.findViewById(R.id.heart_beat_bar).performClick();
        AppDriver.waitFor(() -> text(view, R.id.pressure_text).equals("118/76mmHg"));

        HeartrateChartActivity chart = openChart(view, R.id.ll_pressure);
        View previous = chart.findViewById(R.id.tv_last_week);
        View next = chart.findViewById(R.id.tv_next_week);
        // The chart opens on the latest day, so only a previous day exists: previous is enabled
        // and next is not.
        assertPressures(chart, 118, 76);
        assertTrue(previous.isEnabled());
        assertFalse(next.isEnabled());
        previous.performClick();
        // Yesterday is the earliest day with data, so previous turns off and next turns on.
        assertPressures(chart, 130, 85);
        assertFalse(previous.isEnabled());
        assertTrue(next.isEnabled());
        next.performClick();
        assertPressures(chart, 118, 76);

        // no temperature was measured: an empty chart
        chart = openChart(view, R.id.ll_temp);
        // The chart has no data sets at all, and with no day to move to, both buttons stay
        // disabled.
        assertEquals(0, ((LineChart) chart.findViewById(R.id.chart1)).getData().getDataSetCount());
        assertFalse(chart.findViewById(R.id.tv_last_week).isEnabled());
        assertFalse(chart.findViewById(R.id.tv_next_week).isEnabled());
    }

    private static HeartrateChartActivity openChart(View page, int tile) {
        page.findViewById(tile).performClick();
        Application app = RuntimeEnvironment.getApplication();
        // The page starts the chart through a context whose started activities are recorded on the
        // application, so the intent is read from there and the activity is built from it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(HeartrateChartActivity.class, intent).setup().get();
    }

    private static void assertPressures(HeartrateChartActivity chart, int high, int low) {
        LineData data = ((LineChart) chart.findViewById(R.id.chart1)).getData();
        // Two data sets, labelled High and Low in that order, each holding a single reading for
        // the shown day.
        assertEquals(2, data.getDataSetCount());
        assertEquals("High", data.getDataSetByIndex(0).getLabel());
        assertEquals(1, data.getDataSetByIndex(0).getEntryCount());
        assertEquals(high, data.getDataSetByIndex(0).getEntryForIndex(0).getY(), 0f);
        assertEquals("Low", data.getDataSetByIndex(1).getLabel());
        assertEquals(low, data.getDataSetByIndex(1).getEntryForIndex(0).getY(), 0f);
    }
}
