/*
 * Checks that messages reach the band: an SMS inserted into the inbox is sent with its sender's
 * contact name, and posted notifications go through the NotificationReceive listener service. The
 * phone's contacts and SMS store are set up through AppDriver.PhoneStore before the band connects,
 * and the chat switches live in the wristband_config preferences. band.messages() counts what
 * arrived, so each step compares against a count taken before it.
 */
package com.realsil.android.keepband.notifybroadcast;

import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.realsil.android.keepband.AppDriver;
import com.realsil.android.keepband.host.BandStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MessagesToBandTest {

    @After
    public void tearDown() {
        AppDriver.tearDown();
    }

    @Test
    public void smsAndChatNotificationsReachTheBand() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppDriver.PhoneStore.install();
        // The contact maps the number used by sms to the name Alice, which the band message must
        // carry.
        AppDriver.PhoneStore.addContact("Alice", "13800000001");
        BandStandIn band = AppDriver.band();
        AppDriver.connectedMain(band);

        // An SMS arriving in the inbox goes to the band with the sender's name; one sent from the phone does not.
        sms(app, "inbox", 1, "Lunch at noon?");
        AppDriver.waitFor(() -> band.messages().stream().anyMatch(m -> m.endsWith("Alice:Lunch at noon?")));
        assertTrue(AppDriver.received(band, 0x04));
        // Type 2 is a sent message in the standard SMS types and type 1 an inbox message; the 500
        // ms idle gives a sent one time to arrive before asserting it never did.
        sms(app, "sent", 2, "On my way");
        AppDriver.idle(500);
        assertTrue(band.messages().stream().noneMatch(m -> m.contains("On my way")));
        // Every cursor opened through PhoneStore is recorded, so any query the app left open fails
        // this check.
        assertTrue(AppDriver.PhoneStore.cursors.stream().allMatch(Cursor::isClosed)); // the app closes what it read

        // Chat notifications: WeChat's switch is on, QQ's off; an unknown app's and one with no text are not sent.
        app.getSharedPreferences("wristband_config", Context.MODE_PRIVATE).edit().putBoolean("notify_qq", false).commit();
        NotificationReceive listener = Robolectric.buildService(NotificationReceive.class).create().get();
        // Robolectric does not bind the service as the system would, so the connected callback is
        // called by hand.
        listener.onListenerConnected();
        int before = band.messages().size();
        listener.onNotificationPosted(notification(app, "com.tencent.mm", "See you"));
        AppDriver.waitFor(() -> band.messages().size() == before + 1);
        assertTrue(band.messages().get(before).endsWith("See you"));
        listener.onNotificationPosted(notification(app, "com.tencent.mobileqq", "QQ text"));
        listener.onNotificationPosted(notification(app, "com.example.chat", "Other text"));
        // A notification with null content text is dropped even from an app whose switch is on.
        listener.onNotificationPosted(notification(app, "com.tencent.mm", null));
        AppDriver.idle(500);
        // Only the WeChat message was added, so the count rose by one in all.
        assertEquals(before + 1, band.messages().size());
    }

    private static void sms(Application app, String box, int type, String body) {
        ContentValues row = new ContentValues();
        row.put("address", "13800000001");
        row.put("body", body);
        row.put("type", type);
        row.put("date", System.currentTimeMillis());
        app.getContentResolver().insert(Uri.parse("content://sms/" + box), row);
    }

    private static StatusBarNotification notification(Application app, String pkg, String text) {
        Notification n = new Notification.Builder(app, "chat").setContentTitle("Bob").setContentText(text).build();
        // The notification is posted as from package pkg under this process's uid and user, with a
        // null tag and group key.
        return new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, n, Process.myUserHandle(), null, System.currentTimeMillis());
    }
}
