/*
 * Drives the contacts-to-band flow from the main screen's mine tab and checks what reaches the
 * band. The test fills the phone's contact store, opens the contact picker, and checks that the
 * list is grouped and sorted by initial letter and that sending with nothing chosen only shows a
 * toast. It then sends two chosen contacts and checks the packet framing and the decoded payload
 * the band holds. Last, it checks that the picker closes when the band leaves range during a later
 * send.
 */
package com.realsil.android.keepband.activity;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.realsil.android.keepband.AppDriver;
import com.realsil.android.keepband.R;
import com.realsil.android.keepband.adapter.RModelAdapter;
import com.realsil.android.keepband.host.BandStandIn;
import com.realsil.android.keepband.util.ContactsPickerHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContactsToBandTest {

    @After
    public void tearDown() {
        AppDriver.tearDown();
    }

    @Test
    public void chosenContactsReachTheBand() throws Exception {
        AppDriver.PhoneStore.install();
        // The contacts go in out of alphabetical order, so the A, B, Z order checked below can
        // only come from the screen sorting them.
        AppDriver.PhoneStore.addContact("Bob", "13800000002");
        AppDriver.PhoneStore.addContact("张三", "13900000003");
        AppDriver.PhoneStore.addContact("Alice", "13800000001");
        BandStandIn band = AppDriver.band();
        WristbandMainActivity main = AppDriver.connectedMain(band);
        ((RadioButton) main.findViewById(R.id.mine)).setChecked(true);
        View phoneBook = main.findViewById(R.id.phone_book_rl);
        // Checking visibility first makes a hidden entry fail here rather than as a click that
        // does nothing.
        assertEquals(View.VISIBLE, phoneBook.getVisibility());
        phoneBook.performClick();
        ChooseContactListActivity screen = AppDriver.nextScreen(main, ChooseContactListActivity.class);

        // The phone's contacts, grouped by the letter of their names.
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        AppDriver.waitFor(() -> list.getAdapter().getItemCount() == 3);
        // The adapter count can reach 3 before the RecyclerView has laid out its rows; the short
        // idle lets layout run so getChildAt returns real rows.
        AppDriver.idle(100);
        List<String> shown = new ArrayList<>();
        // The adapter's own data list is read rather than the row views, so the letter field each
        // item carries is checked as well.
        for (ContactsPickerHelper.ContactsInfo each : ((RModelAdapter<ContactsPickerHelper.ContactsInfo>) list.getAdapter()).getAllDatas()) {
            shown.add(each.letter + " " + each.name);
        }
        assertEquals(Arrays.asList("A Alice", "B Bob", "Z 张三"), shown);
        assertEquals("Alice", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());

        // Send with none chosen.
        screen.findViewById(R.id.tv_ok).performClick();
        AppDriver.idle(100);
        assertEquals(screen.getString(R.string.please_chos_cnt), ShadowToast.getTextOfLatestToast());

        // The first and third rows are chosen, so the payload must skip the middle contact.
        list.getChildAt(0).performClick();
        list.getChildAt(2).performClick();
        screen.findViewById(R.id.tv_ok).performClick();
        AppDriver.waitFor(() -> band.contacts() != null);
        List<byte[]> transfer = new ArrayList<>();
        for (byte[] p : band.received()) {
            // Only packets whose first byte is 0x27 or 0x29 belong to the transfer; the band may
            // also receive other traffic during the send.
            if (p[0] == 0x27 || p[0] == 0x29) transfer.add(p);
        }
        assertTrue(AppDriver.startsWith(transfer.get(0), 0x27, 0x01));
        assertTrue(AppDriver.startsWith(transfer.get(transfer.size() - 1), 0x27, 0x00));
        // The transfer is framed by a 0x27 0x01 packet first and a 0x27 0x00 packet last, so every
        // packet between them must be one of the chunks the band counted.
        assertEquals(transfer.size() - 2, band.contactChunks());
        assertEquals(Arrays.asList("Alice 13800000001", "张三 13900000003"), decode(band.contacts()));

        // The band walks off and back; then off again while the screen waits to ask for the larger MTU.
        AppDriver.walkOffAndBack(band, screen);
        phoneBook.performClick();
        ChooseContactListActivity again = AppDriver.nextScreen(main, ChooseContactListActivity.class);
        RecyclerView list2 = again.findViewById(R.id.recycler_view);
        AppDriver.waitFor(() -> list2.getChildCount() == 3);
        list2.getChildAt(0).performClick();
        again.findViewById(R.id.tv_ok).performClick();
        // The band leaves range right after the second send is tapped; after three seconds the
        // screen must have given up and finished.
        band.setInRange(false);
        AppDriver.idle(3000);
        assertTrue(again.isFinishing());
    }

    /** What the band holds: [count lo, count hi], then per contact [name length, name, number length, number]. */
    private static List<String> decode(byte[] data) {
        List<String> contacts = new ArrayList<>();
        // The first two bytes hold the contact count, so reading starts at offset 2.
        int at = 2;
        // The count is little-endian: bytes {2, 0} give 2, and {0, 1} would give 256.
        for (int i = 0; i < (data[0] & 0xff | (data[1] & 0xff) << 8); i++) {
            // Each field is a length byte followed by that many bytes; a two-character CJK name is
            // 6 UTF-8 bytes, so its length byte is 6.
            String name = new String(data, at + 1, data[at], StandardCharsets.UTF_8);
            at += 1 + data[at];
            contacts.add(name + " " + new String(data, at + 1, data[at], StandardCharsets.US_ASCII));
            at += 1 + data[at];
        }
        return contacts;
    }
}
