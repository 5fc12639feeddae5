/*
 * Queries and changes device connectivity through the ConnectivityManager and WifiManager system
 * services. The read methods look at the active network and report false or TYPE_UNKNOW when the
 * service or the network is missing. HttpHelper calls isNetworkAvailable before each GET. The
 * Wi-Fi methods call the manager with no null check, and the mobile-data switch reaches a hidden
 * method by reflection.
 */
package com.android.rcc.NetManager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class NetworkUtil {

    /**
     * These are this class's own codes, not the ConnectivityManager constants; getNetworkType maps
     * the platform types onto them.
     */
    public static final int TYPE_WIFI = 1;

    public static final int TYPE_MOBILE = 2;

    public static final int TYPE_UNKNOW = -1;

    /**
     * 判断网络是否可用
     */
    public static boolean isNetworkAvailable(Context mContext) {
        ConnectivityManager connectivity = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        } else {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null) {
                // A network that is present but not available still reports false.
                return info.isAvailable();
            }
        }
        return false;
    }

    /**
     * 得到当前网络类型
     */
    public static int getNetworkType(Context mContext) {

        ConnectivityManager connectivity = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return TYPE_UNKNOW;
        } else {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null) {
                // Any type other than Wi-Fi or mobile, such as Ethernet, also returns TYPE_UNKNOW.
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    return TYPE_WIFI;
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return TYPE_MOBILE;
                }
            }
        }
        return TYPE_UNKNOW;
    }

    /**
     * 打开或关闭Wifi开关
     *
     * @param enabled true：转为开，false：转为关
     */
    public static boolean switchWifi(Context ctx, boolean enabled) {
        WifiManager mWifiMgr = (WifiManager) ctx
                .getSystemService(Context.WIFI_SERVICE);
        // Returns the boolean from setWifiEnabled rather than reading the state back.
        return mWifiMgr.setWifiEnabled(enabled);
    }

    /**
     * 开关转换
     */
    public static void toggleWifi(Context ctx) {
        WifiManager mWifiMgr = (WifiManager) ctx
                .getSystemService(Context.WIFI_SERVICE);
        // Reads the current switch and requests the opposite; the outcome of the request is not
        // returned.
        if (mWifiMgr.isWifiEnabled()) {
            mWifiMgr.setWifiEnabled(false);
        } else {
            mWifiMgr.setWifiEnabled(true);
        }
    }

    /**
     * 判断Wifi开关状态
     */
    public static boolean isWifiEnabled(Context ctx) {

        WifiManager mWifiMgr = (WifiManager) ctx
                .getSystemService(Context.WIFI_SERVICE);

        return mWifiMgr.isWifiEnabled();

    }

    // 通过反射调用隐藏的 setMobileDataEnabled 开关移动数据
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void switchMobile(Context ctx, boolean ison) {

        ConnectivityManager conn = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn == null) {
            return;
        }

        try {
            // Reads the private mService field of this ConnectivityManager, then looks up
            // setMobileDataEnabled(boolean) on that object's class. getDeclaredMethod searches
            // only that exact class, not its superclasses.
            Class cx = Class.forName(conn.getClass().getName());

            Field field = cx.getDeclaredField("mService");
            field.setAccessible(true);
            Object service = field.get(conn);

            cx = Class.forName(service.getClass().getName());

            Method method = cx.getDeclaredMethod("setMobileDataEnabled",
                    boolean.class);
            method.setAccessible(true);
            method.invoke(service, ison);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
