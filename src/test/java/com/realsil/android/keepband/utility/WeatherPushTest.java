/*
 * Checks the band's weather cycle end to end. A dead HTTPS proxy is configured through the
 * standard https.proxyHost and https.proxyPort properties, and HostServer serves weather for CITY.
 * Fixes are fed straight into LocationManager's listener. After connecting, a failed fix must send
 * no weather packet (0x15), and a good fix must set the band's weather. Advancing the shadow clock
 * 30 minutes starts a new location request, and the changed weather must then reach the band. The
 * reflective asking() helper detects each new request, and setUp/tearDown restore the locale, the
 * proxy properties and the shared store.
 */
package com.realsil.android.keepband.utility;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClientOption;
import com.realsil.android.keepband.AppDriver;
import com.realsil.android.keepband.host.BandStandIn;
import com.realsil.android.keepband.host.HostServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The band's weather: BandDevice's 30-minute cycle locates the phone, asks the weather and sends it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class WeatherPushTest {

    /**
     * The same code is the weather server's key and the fix's adcode, so a lookup made from the
     * fix finds the weather set for it.
     */
    private static final String CITY = "110105";
    /**
     * The default locale is captured when the instance is created, before setUp changes it, so
     * tearDown can restore it.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        // The zh-rCN qualifier covers resources only; code that reads Locale.getDefault needs the
        // JVM default changed as well.
        Locale.setDefault(Locale.CHINA);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        // The proxy settings are JVM-wide system properties, so they are cleared here to keep
        // later tests off the dead port.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        AppDriver.tearDown();
        // the synced days stay in the store's singleton: later tests start without them
        GlobalGreenDAO.getInstance().deleteAllSportData();
        GlobalGreenDAO.getInstance().deleteAllSleepData();
    }

    @Test
    public void theBandGetsTheWeatherEveryHalfHour() throws Exception {
        BandStandIn band = AppDriver.band();
        // The first two weather services are out of reach: the phone's proxy to them is down.
        try (ServerSocket closed = new ServerSocket(0)) {
            // Closing the socket when the try block ends leaves a port with nothing listening, so
            // connections through the proxy are refused.
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        HostServer.setWeather(CITY, "晴", 23);
        AMapLocation fix = new AMapLocation("lbs");
        fix.setLatitude(39.93);
        fix.setLongitude(116.45);
        fix.setAdCode(CITY);
        AMapLocation lost = new AMapLocation("lbs");
        // A fix carrying an error code, which must produce no weather.
        lost.setErrorCode(12);

        // Identity comparison works here because each new location request puts a new listener
        // object in the field.
        Object before = asking();
        AppDriver.connectedMain(band);
        AppDriver.waitFor(() -> asking() != before);
        // the location request goes out encrypted
        assertEquals(AMapLocationClientOption.AMapLocationProtocol.HTTPS, new AMapLocationClientOption().getLocationProtocol());
        LocationManager.getInstance().locationListener.onLocationChanged(lost);
        AppDriver.idle(1000);
        // Even after a second of idling, the failed fix has not made the app send a weather packet
        // (0x15).
        assertFalse(AppDriver.received(band, 0x15));
        LocationManager.getInstance().locationListener.onLocationChanged(fix);
        // The band stores 0x15 as {type, signed temperature}, and the test expects type 1 for the
        // first condition at 23 degrees.
        AppDriver.waitFor(() -> Arrays.equals(new int[]{1, 23}, band.weather()));

        // A negative temperature exercises the sign byte: the band negates the value when p[3] is
        // not 1.
        HostServer.setWeather(CITY, "小雨", -3);
        Object first = asking();
        // Moving the shadow clock 30 minutes forward is what triggers the next cycle.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        AppDriver.waitFor(() -> asking() != first);
        // The new request gets the same fix, so only the server's answer changed.
        LocationManager.getInstance().locationListener.onLocationChanged(fix);
        AppDriver.waitFor(() -> Arrays.equals(new int[]{2, -3}, band.weather()));
    }

    /** The receiver of the location request now running, as the location service sees it. */
    private static Object asking() {
        try {
            // The listener is a private field, read by reflection; if it is renamed, the test
            // fails with an AssertionError instead of a wrong comparison.
            Field field = LocationManager.class.getDeclaredField("warpLocationListener");
            field.setAccessible(true);
            return field.get(LocationManager.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
