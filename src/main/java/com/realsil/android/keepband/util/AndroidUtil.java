/*
 * Static helpers for the band app that share no state, each reading a system service, stored
 * config or WristbandManager's connection on demand. They cover a foreground check on the top
 * running task and a watchdog that re-enables the notification listener when its service is not
 * running in this process. They also place phone calls through a chosen SIM account, check the
 * locale and the number of SIMs, and test the connected band's name. The string constants are app
 * package names, plus one title.
 */
package com.realsil.android.keepband.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.realsil.android.keepband.activity.WristbandDemoApplication;
import com.realsil.android.keepband.notifybroadcast.NotificationReceive;
import com.realsil.android.keepband.utility.SPWristbandConfigInfo;
import com.realsil.android.keepband.utility.WristbandManager;

import java.util.List;
import java.util.Locale;

public class AndroidUtil {

    /**
     * Log tag used by the notification listener watchdog's messages.
     */
    private static final String TAG = "test";
    /**
     * Some apps get two package-name entries, and TITLE_QQ holds a title rather than a package.
     */
    public static final String FACEBOOK_NOTIFY = "com.facebook.orca";
    public static final String FACEBOOK_NOTIFY_2 = "com.facebook.katana";
    public static final String LINE_NOTIFY = "jp.naver.line.android";

    public static final String TWITTER_NOTIFY = "com.twitter.android";
    public static final String TWITTER_NOTIFY_2 = "com.twitter";
    public static final String WHATSAPP_NOTIFY = "com.whatsapp";
    public static final String WHATSAPP_NOTIFY_2 = "com.whatsapp,android";
    public static final String TALK_NOTIFY = "com.kakao.talk";//kakao talk

    public static final String SKYPE_NOTIFY = "com.skype.rover";
    public static final String SKYPE_NOTIFY_2 = "com.skype.raider";

    public static final String PAKAGE_QQ = "com.tencent.mobileqq";
    public static final String TITLE_QQ = "QQ";
    public static final String PAKAGE_MM = "com.tencent.mm";


    /**
     * Asks only for the single top task and returns true only when its top activity belongs to
     * another package; a null ActivityManager or an empty task list yields false, so the app is
     * treated as in the foreground.
     */
    public static boolean isBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (!tasks.isEmpty()) {
                ComponentName topActivity = tasks.get(0).topActivity;
                if (!topActivity.getPackageName().equals(context.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    //通知监听服务未在本进程运行时重新启用
    public static void ensureCollectorRunning(Context context) {
        // ComponentName equality compares package and class, so this matches only this app's own
        // listener service.
        ComponentName collectorComponent = new ComponentName(context, NotificationReceive.class);

        Log.v(TAG, "ensureCollectorRunning collectorComponent: " + collectorComponent);
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean collectorRunning = false;
        // Integer.MAX_VALUE requests every running service the system will report.
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        if (runningServices == null) {
            Log.w(TAG, "ensureCollectorRunning() runningServices is NULL");
            return;
        }
        for (ActivityManager.RunningServiceInfo service : runningServices) {
            if (service.service.equals(collectorComponent)) {
                // A matching service record counts only if it runs in this process; the same
                // component under another pid still leads to the toggle below.
                if (service.pid == android.os.Process.myPid()) {
                    collectorRunning = true;
                }
            }
        }
        if (collectorRunning) {
            Log.d(TAG, "ensureCollectorRunning: collector is running");
            return;
        } else {
            Log.d(TAG, "ensureCollectorRunning: collector not running, reviving...");
        }
        toggleNotificationListenerService(context);
    }

    public static final String ACTION_NLS_CONTROL = "com.seven.notificationlistenerdemo.NLSCONTROL";

    /**
     * Disabling and then re-enabling the component leaves it enabled, and DONT_KILL_APP keeps the
     * process alive during both changes; swapping the two calls would leave the listener disabled.
     */
    public static void toggleNotificationListenerService(Context context) {
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(context,
                        NotificationReceive.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        pm.setComponentEnabledSetting(new ComponentName(context,
                        NotificationReceive.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }


    /**
     * A stored SIM index of -1 (the default) falls back to a plain ACTION_CALL, and so does API
     * below 23, a missing TelecomManager or an index past the call-capable accounts. The system
     * then picks the account.
     */
    public static void callPhone(String phoneNum) {
        // The stored SIM index selects an entry of the call-capable account list.
        int curSimIndex = SPWristbandConfigInfo.getIntValue(SPWristbandConfigInfo.SP_SIM_KEY, -1);
        Log.e("wristband", "phoneNum:" + phoneNum);
        if (curSimIndex > -1) {
            if (Build.VERSION.SDK_INT >= 23) {
                TelecomManager telecomManager = (TelecomManager) WristbandDemoApplication.getInstance().getSystemService(Context.TELECOM_SERVICE);
                // Bounds check on the index: with two accounts, index 1 passes (1 < 2) but index 2
                // fails and falls through to the plain call below.
                if (telecomManager != null && curSimIndex < telecomManager.getCallCapablePhoneAccounts().size()) {
                    List<PhoneAccountHandle> phoneAccountsList = telecomManager.getCallCapablePhoneAccounts();
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_CALL);
                    // NEW_TASK is required because the call starts from the application context,
                    // not from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("tel:" + phoneNum));
                    // Attaching the account handle makes the call go out on the chosen SIM.
                    intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountsList.get(curSimIndex));
                    WristbandDemoApplication.getInstance().startActivity(intent);
                    return;
                }
            }
        }
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("tel:" + phoneNum));
        WristbandDemoApplication.getInstance().startActivity(intent);
    }

    /**
     * Returns true when the default locale's tag contains "zh-CN" or "zh"; since "zh" is a
     * substring of every Chinese tag, "zh-TW" also passes; API 21 and below always give false.
     */
    public static boolean isChina() {
        boolean language = false;
        if (Build.VERSION.SDK_INT > 21) {
            String lan = Locale.getDefault().toLanguageTag();
            if (lan.contains(Locale.CHINA.toLanguageTag()) || lan.contains(Locale.CHINESE.toLanguageTag())) {
                language = true;
            }
        }
        return language;
    }

    /**
     * Returns false unless API 23 or later, a TelecomManager and a granted READ_PHONE_STATE are
     * all present; otherwise true only with two or more call-capable accounts.
     */
    public static boolean isMultiSim(Context context) {
        boolean mMultiSIm = false;
        if (Build.VERSION.SDK_INT >= 23) {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager != null) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
                @SuppressLint("MissingPermission")
                List<PhoneAccountHandle> accountHandles = telecomManager.getCallCapablePhoneAccounts();
                if (accountHandles.size() >= 2) {
                    mMultiSIm = true;
                }
            }
        }
        return mMultiSIm;
    }

    /**
     * Only while connected, looks up the device at the stored address and returns whether its name
     * contains "AIDONG_"; an empty or null name gives false.
     */
    public static boolean isOtherDevice(){
        if (WristbandManager.getInstance().isConnect()){
            BluetoothDevice  mConnectedBluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(WristbandManager.getInstance().getBluetoothAddress());
            if (mConnectedBluetoothDevice!=null&&!TextUtils.isEmpty(mConnectedBluetoothDevice.getName())){
                return mConnectedBluetoothDevice.getName().contains("AIDONG_");
            }
        }
        return false;
    }
}
