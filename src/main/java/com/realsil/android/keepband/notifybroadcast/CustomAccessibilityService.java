package com.realsil.android.keepband.notifybroadcast;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.realsil.android.keepband.redirect.DataSend;
import com.realsil.android.keepband.utility.BandDevice;
import com.realsil.android.keepband.utility.SPWristbandConfigInfo;

public class CustomAccessibilityService extends AccessibilityService {
    private static final String TAG = "CustomAccessibility";

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // onServiceConnected subscribes to every event type, so all other types reach this method
        // and are dropped here.
        if (event.getEventType() != AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
            return;
        }
        Parcelable parcelable = event.getParcelableData();
        if (!(parcelable instanceof Notification)) {
            return;
        }

        // Notification.extras exists from API 19, which the SDK_INT > 18 check guards. A true
        // isConnectListener suppresses all forwarding from this service.
        if (Build.VERSION.SDK_INT > 18 && !BandDevice.getInstance().isConnectListener) {
            Notification mNotification = (Notification) parcelable;
            String packageName = (String) event.getPackageName();
            Object titleObj = mNotification.extras.get(Notification.EXTRA_TITLE);
            Object textObj = mNotification.extras.get(Notification.EXTRA_TEXT);
            // Both title and text must be present, even though only the text is sent. A
            // notification missing either one is dropped.
            if (titleObj == null || textObj == null) {
                return;
            }

            String content = textObj.toString(); // 获取通知内容

            // Each branch checks the source package first and then that app's enable flag. The
            // first match wins, so a notification is sent at most once. The first two branches
            // send only the content. The others first send a typed notification, wait 100 ms, and
            // then send the content. Each sleep blocks this callback's thread and delays later
            // events.
            try {
                if (packageName.equals("com.tencent.mm") && SPWristbandConfigInfo.getNotifyWechatFlag(getBaseContext())) //微信
                {
                    Thread.sleep(100);
                    DataSend.sendMsgContent(DataSend.NotificationType.WECHAT, content);
                } else if (packageName.equals("com.tencent.mobileqq") && SPWristbandConfigInfo.getNotifyQQFlag(getBaseContext())) //QQ
                {
                    Thread.sleep(100);
                    DataSend.sendMsgContent(DataSend.NotificationType.QQ, content);
                } else if ((packageName.equals("com.facebook.orca") || packageName.equals("com.facebook.katana")) &&
                        SPWristbandConfigInfo.getNotifyFacebookFlag(getBaseContext())) //FACEBOOK
                {
                    DataSend.sendNotification(DataSend.NotificationType.FACEBOOK);
                    Thread.sleep(100);
                    DataSend.sendMsgContent(DataSend.NotificationType.FACEBOOK, content);
                } else if ((packageName.equals("com.skype.rover") || packageName.equals("com.skype.raider")) && SPWristbandConfigInfo.getNotifySkypeFlag(getBaseContext())) {
                    DataSend.sendNotification(DataSend.NotificationType.SKYPE);
                    Thread.sleep(100);
                    DataSend.sendMsgContent(DataSend.NotificationType.SKYPE, content);
                } else if ((packageName.equals("com.twitter.android") || packageName.equals("com.twitter")) && SPWristbandConfigInfo.getNotifyTwitterFlag(getBaseContext())) {

                    DataSend.sendNotification(DataSend.NotificationType.TWITTER);
                    Thread.sleep(100);
                    DataSend.sendMsgContent(DataSend.NotificationType.TWITTER, content);

                } else if ((packageName.equals("com.whatsapp") || packageName.equals("com.whatsapp,android")) && SPWristbandConfigInfo.getNotifyWhatsappFlag(getBaseContext())) {

                    DataSend.sendNotification(DataSend.NotificationType.WHATSAPP);
                    Thread.sleep(100);
                    DataSend.sendMsgContent(DataSend.NotificationType.WHATSAPP, content);

                } else if (packageName.equals("jp.naver.line.android") && SPWristbandConfigInfo.getNotifyLineFlag(getBaseContext())) {

                    DataSend.sendNotification(DataSend.NotificationType.LINE);
                    Thread.sleep(100);
                    DataSend.sendMsgContent(DataSend.NotificationType.LINE, content);

                } else if (packageName.equals("com.kakao.talk") && SPWristbandConfigInfo.getNotifyTalkFlag(getBaseContext())) {
                    DataSend.sendNotification(DataSend.NotificationType.TALK);
                    Thread.sleep(100);
                    DataSend.sendMsgContent(DataSend.NotificationType.TALK, content);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    protected void onServiceConnected() {
        Log.d(TAG, "onServiceConnected");
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // The value -1 sets every event-type bit, so all events from the listed packages are
        // delivered and then filtered in onAccessibilityEvent.
        info.eventTypes = -1;
        // This list must stay in step with the package names tested in onAccessibilityEvent. A
        // package missing here never reaches the handler, and a package added here but not handled
        // there is ignored.
        info.packageNames = new String[]{"com.tencent.mm", "com.tencent.mobileqq", "com.kakao.talk",
                "jp.naver.line.android", "com.whatsapp", "com.whatsapp,android", "com.twitter.android",
                "com.twitter", "com.skype.rover", "com.skype.raider", "com.facebook.orca", "com.facebook.katana"};
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags = AccessibilityServiceInfo.DEFAULT;
        info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        info.flags = AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;
        info.flags = AccessibilityServiceInfo.FLAG_REQUEST_ENHANCED_WEB_ACCESSIBILITY;
        info.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
        // A zero timeout delivers each event at once instead of batching events that arrive close
        // together.
        info.notificationTimeout = 0;
        // Applying the info at connect time replaces any configuration the service had before,
        // including the package filter and event mask.
        setServiceInfo(info);
    }

}
