package com.realsil.android.keepband.utility;

import android.app.Application;
import android.os.Looper;

import com.realsil.android.keepband.greendao.SportData;
import com.realsil.android.keepband.host.BandStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The connection layer as WristbandManager joins it: connect, log in, sync into the store. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    @After
    public void tearDown() {
        WristbandManager.getInstance().close();
        BandStandIn.uninstall();
    }

    /** The app's worker threads pace themselves in real time, so this waits in real time too. */
    private static void waitFor(BandStandIn band, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            band.flush();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void loginRunsTheAfterLoginSequenceAndStoresTheSync() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        BandStandIn band = BandStandIn.install(app);
        band.setSteps(0, 1234);
        band.setSteps(1, 0);
        GlobalGreenDAO.getInstance().deleteAllSportData(); // the store is a static: earlier tests' syncs survive in it
        assertTrue(GlobalGatt.getInstance().initialize());
        WristbandManager.initial(app);
        WristbandManager manager = WristbandManager.getInstance();

        assertTrue(manager.Connect(band.device(), new WristbandManagerCallback()));
        waitFor(band, manager::isConnect);
        assertTrue(manager.StartLoginProcess("user"));

        assertEquals(BandStandIn.ADDRESS, SPWristbandConfigInfo.getBondedDevice(app));
        waitFor(band, () -> band.received().stream().anyMatch(packet -> packet[0] == 0x02));
        Calendar today = Calendar.getInstance();
        waitFor(band, () -> !GlobalGreenDAO.getInstance().loadSportDataByDate(today.get(Calendar.YEAR),
                today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)).isEmpty());
        List<SportData> steps = GlobalGreenDAO.getInstance().loadSportDataByDate(today.get(Calendar.YEAR),
                today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        assertEquals(1234, steps.get(0).getStepCount());

        // the setup packets: time, functions, Android, band type, settings, versions, goal; the 7-day sync
        for (int day = 0; day < 7; day++) {
            final int d = day;
            waitFor(band, () -> band.received().stream().anyMatch(packet -> packet.length == 2 && packet[0] == 0x01 && packet[1] == d));
        }
        for (int op : new int[]{0x02, 0x28, 0x0E, 0x0C, 0x22, 0x16, 0x17, 0x25}) {
            assertTrue("0x" + Integer.toHexString(op), band.received().stream().anyMatch(packet -> packet[0] == op));
        }
        waitFor(band, () -> !records(6).isEmpty()); // answered in order: yesterday's 0 steps came before and store no record
        assertTrue(records(1).isEmpty());
    }

    private static List<SportData> records(int daysAgo) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return GlobalGreenDAO.getInstance().loadSportDataByDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
                day.get(Calendar.DAY_OF_MONTH));
    }
}
