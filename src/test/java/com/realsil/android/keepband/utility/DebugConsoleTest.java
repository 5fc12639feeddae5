/*
 * Drives DebugActivity against a connected band and checks four behaviours. A typed hex command is
 * sent and its answer is logged. An odd number of hex digits is refused with a toast and nothing
 * is sent. A raw resource goes out in chunks of a chosen size. Two packets the band never answers
 * are both sent without the second waiting for the first. The main activity is connected through
 * AppDriver first, and the console is then built directly from an Intent.
 */
package com.realsil.android.keepband.utility;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.realsil.android.keepband.AppDriver;
import com.realsil.android.keepband.R;
import com.realsil.android.keepband.activity.WristbandMainActivity;
import com.realsil.android.keepband.host.BandStandIn;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DebugConsoleTest {

    @After
    public void tearDown() {
        AppDriver.tearDown();
    }

    @Test
    public void typedHexGoesToTheBandAndItsAnswerIsShown() throws Exception {
        BandStandIn band = AppDriver.band();
        WristbandMainActivity main = AppDriver.connectedMain(band);
        ((RadioButton) main.findViewById(R.id.mine)).setChecked(true);
        assertEquals(View.GONE, main.findViewById(R.id.rlSettingsDebug).getVisibility());
        DebugActivity console = Robolectric.buildActivity(DebugActivity.class, new Intent(main, DebugActivity.class)).setup().get();
        EditText hex = console.findViewById(R.id.editText);
        ListView log = console.findViewById(R.id.list);

        // The console waits for an answer that starts with 01: today's steps and sleep.
        band.setSteps(0, 0x1234);
        // Expected answer, traced through the band's 0x01 handler: steps 0x1234 give 12 34, deep
        // sleep 90 min gives 01 1E (1 h 30 min), total 400 min gives 06 28 (6 h 40 min), and 3
        // wakeups give 03.
        band.setSleep(0, 90, 400, 3);
        hex.setText("01 00");
        console.findViewById(R.id.button).performClick();
        AppDriver.waitFor(() -> log.getAdapter().getCount() > 0);
        assertTrue(log.getAdapter().getItem(0).toString().endsWith("成功发送，返回:01 00 12 34 01 1E 06 28 03"));

        // An odd number of hex digits is not sent.
        int sent = band.received().size();
        hex.setText("1 6 0");
        console.findViewById(R.id.button).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("发送失败"));
        // Idling lets a late send land before the count is compared.
        AppDriver.idle(300);
        assertEquals(sent, band.received().size());

        // The file goes out in chunks of 16 bytes; its last chunk only as long as it is.
        ((EditText) console.findViewById(R.id.input_pkg)).setText("16");
        ((EditText) console.findViewById(R.id.input_delay)).setText("0");
        console.findViewById(R.id.button_file).performClick();
        byte[] file = new byte[2060];
        // The resource must fill all 2060 bytes, which is 128 full chunks of 16 plus a 12-byte
        // remainder, hence the 129 packets awaited below.
        assertEquals(file.length, console.getResources().openRawResource(R.raw.stream).read(file));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        AppDriver.waitFor(() -> band.received().size() >= sent + 129);
        // Extra idle time lets any surplus packet arrive, so an extra chunk would make the joined
        // bytes longer than the file.
        AppDriver.idle(300);
        // The received packets are joined in order, and the result must equal the file byte for
        // byte.
        band.received().subList(sent, band.received().size()).forEach(packet -> got.write(packet, 0, packet.length));
        assertArrayEquals(file, got.toByteArray());

        // Two packets whose bytes are not text both go out while both wait for their answers.
        hex.setText("80");
        console.findViewById(R.id.button).performClick();
        hex.setText("81");
        console.findViewById(R.id.button).performClick();
        // Seeing 0x81 arrive shows the second packet was not held back behind the unanswered
        // first.
        AppDriver.waitFor(() -> AppDriver.received(band, 0x81));
    }
}
