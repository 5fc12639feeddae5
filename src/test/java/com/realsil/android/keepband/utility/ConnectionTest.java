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
    }
}
