/*
 * Runs the app's connection layer against the simulated band from first connect to stored records.
 * The test counts BandGenerationEvent posts through a Screens subscriber on the default EventBus
 * and clears the shared sport store. It then initializes GlobalGatt and WristbandManager,
 * connects, waits for the link and starts login. Finally it checks the bonded address, the opcodes
 * the band received, the seven per-day sync requests and which days left step records.
 * AppDriver.tearDown runs after each test to clear shared state.
 */
package com.realsil.android.keepband.utility;

import android.app.Application;

import com.android.rcc.model.BandGenerationEvent;
import com.realsil.android.keepband.AppDriver;
import com.realsil.android.keepband.host.BandStandIn;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import static com.realsil.android.keepband.AppDriver.steps;
import static com.realsil.android.keepband.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The connection layer as WristbandManager joins it: connect, log in, sync into the store. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /** What the screens are told of the band. */
    public static class Screens {
        /**
         * The count is atomic because the subscriber may run on whatever thread posts the event,
         * while the test thread reads the count.
         */
        final AtomicInteger bandInfo = new AtomicInteger();

        @Subscribe
        public void onBandInfo(BandGenerationEvent event) {
            bandInfo.incrementAndGet();
        }
    }

    @After
    public void tearDown() {
        AppDriver.tearDown();
    }

    @Test
    public void loginRunsTheAfterLoginSequenceAndStoresTheSync() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BandStandIn band = AppDriver.band();
        Screens screens = new Screens();
        EventBus.getDefault().register(screens);
        // Today's 1234 is the count asserted on the stored record below.
        band.setSteps(0, 1234);
        // Setting yesterday to 0 lets the test check that a day with zero steps leaves no record.
        band.setSteps(1, 0);
        GlobalGreenDAO.getInstance().deleteAllSportData(); // the store is a static: earlier tests' syncs survive in it
        // The test fails here, before any connect is tried, if GATT setup returns false.
        assertTrue(GlobalGatt.getInstance().initialize());
        WristbandManager.initial(app);
        WristbandManager manager = WristbandManager.getInstance();

        assertTrue(manager.Connect(band.device(), new WristbandManagerCallback()));
        // Connect only starts the link, so login waits until the manager reports it connected.
        waitFor(manager::isConnect);
        assertTrue(manager.StartLoginProcess("user"));

        assertEquals(BandStandIn.ADDRESS, SPWristbandConfigInfo.getBondedDevice(app));
        // The band handles opcode 0x02 as setting its clock, so this waits for the time packet of
        // the login sequence.
        waitFor(() -> band.received().stream().anyMatch(packet -> packet[0] == 0x02));
        waitFor(() -> !steps(0).isEmpty());
        // This traces back to setSteps(0, 1234): the first record stored for today carries that
        // count.
        assertEquals(1234, steps(0).get(0).getStepCount());

        // the setup packets: time, functions, Android, band type, settings, versions, goal; the 7-day sync
        for (int day = 0; day < 7; day++) {
            // The lambda needs an effectively final copy of the loop variable.
            final int d = day;
            // Each day's sync request is exactly two bytes, [0x01, day], so days 0 to 6 each have
            // their own packet to wait for.
            waitFor(() -> band.received().stream().anyMatch(packet -> packet.length == 2 && packet[0] == 0x01 && packet[1] == d));
        }
        for (int op : new int[]{0x02, 0x28, 0x0E, 0x0C, 0x22, 0x16, 0x17, 0x25}) {
            // The message is the opcode in hex, so a failure names the missing packet, for example
            // "0x28".
            assertTrue("0x" + Integer.toHexString(op), band.received().stream().anyMatch(packet -> packet[0] == op));
        }
        waitFor(() -> !steps(6).isEmpty()); // answered in order: yesterday's 0 steps came before and store no record
        // Yesterday was set to 0 steps, so the sync answer for day 1 must not have produced a
        // record.
        assertTrue(steps(1).isEmpty());
        // the band's functions and its type are each told the screens once (the type's answer asks for the settings)
        AppDriver.idle(1500);
        assertEquals(2, screens.bandInfo.get());
        // The default bus is static, so the subscriber is removed before it can outlive this test.
        EventBus.getDefault().unregister(screens);
    }
}
