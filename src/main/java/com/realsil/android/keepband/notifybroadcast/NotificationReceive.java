/*
 * Turns each posted notification from an allowed app into band packets. typeOf maps the package
 * name to a band type only while that type's user flag is set; onNotificationPosted then sends the
 * type packet, waits 100 ms and sends the text. The BandDevice flag follows the listener's own
 * connection and disconnection.
 */
package com.realsil.android.keepband.notifybroadcast;

import android.app.Notification;
import android.content.Context;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.realsil.android.keepband.redirect.DataSend;
import com.realsil.android.keepband.utility.BandDevice;
import com.realsil.android.keepband.utility.SPWristbandConfigInfo;

/**
 * Hands the notifications of the chat apps to the band. While it is connected, the accessibility
 * service leaves them to it (BandDevice.isConnectListener).
 */
public class NotificationReceive extends NotificationListenerService {
    private static final String TAG = "NotificationReceive";

    @Override
    public void onListenerConnected() {
        Log.d(TAG, "onListenerConnected");
        BandDevice.getInstance().isConnectListener = true;
    }

    @Override
    public void onListenerDisconnected() {
        BandDevice.getInstance().isConnectListener = false;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        Object title = notification.extras.get(Notification.EXTRA_TITLE);
        Object text = notification.extras.get(Notification.EXTRA_TEXT);
        // A notification needs both a title and a text; the title is only checked here and never
        // sent, while the text goes out through its toString.
        if (title == null || text == null) {
            return;
        }
        // getBaseContext supplies the context for the preference reads in typeOf.
        DataSend.NotificationType type = typeOf(getBaseContext(), sbn.getPackageName());
        if (type == null) {
            return;
        }
        try {
            // As in CustomAccessibilityService, WeChat and QQ send their text alone.
            if (type != DataSend.NotificationType.WECHAT && type != DataSend.NotificationType.QQ) {
                DataSend.sendNotification(type);
            }
            // The 100 ms pause blocks this listener's thread, and it is kept for every type,
            // including the two that skip the type packet.
            Thread.sleep(100);
            DataSend.sendMsgContent(type, text.toString());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /** The band's type for an app whose notifications the user lets through, else null. */
    static DataSend.NotificationType typeOf(Context context, String packageName) {
        // Some types answer to two package names. A known package with its flag off and an unknown
        // package both give null, which drops the notification. The flags are read from
        // SPWristbandConfigInfo on every call, so a change takes effect with the next
        // notification.
        switch (packageName) {
            case "com.tencent.mm":
                return SPWristbandConfigInfo.getNotifyWechatFlag(context) ? DataSend.NotificationType.WECHAT : null;
            case "com.tencent.mobileqq":
                return SPWristbandConfigInfo.getNotifyQQFlag(context) ? DataSend.NotificationType.QQ : null;
            case "com.facebook.orca":
            case "com.facebook.katana":
                return SPWristbandConfigInfo.getNotifyFacebookFlag(context) ? DataSend.NotificationType.FACEBOOK : null;
            case "com.skype.rover":
            case "com.skype.raider":
                return SPWristbandConfigInfo.getNotifySkypeFlag(context) ? DataSend.NotificationType.SKYPE : null;
            case "com.twitter.android":
            case "com.twitter":
                return SPWristbandConfigInfo.getNotifyTwitterFlag(context) ? DataSend.NotificationType.TWITTER : null;
            case "com.whatsapp":
                return SPWristbandConfigInfo.getNotifyWhatsappFlag(context) ? DataSend.NotificationType.WHATSAPP : null;
            case "jp.naver.line.android":
                return SPWristbandConfigInfo.getNotifyLineFlag(context) ? DataSend.NotificationType.LINE : null;
            case "com.kakao.talk":
                return SPWristbandConfigInfo.getNotifyTalkFlag(context) ? DataSend.NotificationType.TALK : null;
            default:
                return null;
        }
    }
}
