/*
 * Wraps an AMap location client in a single shared instance, so each start requests one
 * high-accuracy fix with address lookup and passes the result to a caller's WarpLocationListener.
 * startLocation stores that listener, applies fresh options, registers the inner callback and
 * starts the client. The callback reports coordinates and region fields on success or an error
 * text on failure. stopLocation halts the client and clears the listener, which makes any later
 * callback return early.
 */
package com.realsil.android.keepband.utility;

import android.content.Context;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.android.rcc.listener.WarpLocationListener;
import com.realsil.android.keepband.activity.WristbandDemoApplication;

public class LocationManager {
    private final static String TAG = "LocationManager";

    private AMapLocationClient locationClient = null;
    private WarpLocationListener warpLocationListener;

    AMapLocationListener locationListener = new AMapLocationListener() {
        //定位监听回调
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // Results that arrive before any start or after stopLocation are dropped here.
            if (warpLocationListener == null) {
                return;
            }
            if (aMapLocation != null) {
                // Runs for every non-null result, successful ones included, so code 0 is logged at
                // error level too.
                Log.e(TAG, "error coed:" + aMapLocation.getErrorCode() + " eror info:" + aMapLocation.getErrorInfo());
            }
            // Only error code 0 counts as success; a null result or any nonzero code goes to
            // locationFail.
            if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                warpLocationListener.locationSuccess(
                        aMapLocation.getLongitude(),
                        aMapLocation.getLatitude(),
                        aMapLocation.getCountry(),
                        aMapLocation.getProvince(),
                        aMapLocation.getCity(),
                        aMapLocation.getAdCode());
            } else {
                // A null result carries no error info, so a fixed message is sent in its place.
                warpLocationListener.locationFail(aMapLocation == null ? "定位失败" : aMapLocation.getErrorInfo());
            }
        }
    };

    private static LocationManager instance;

    public static LocationManager getInstance() {
        if (instance == null) {
            synchronized (LocationManager.class) {
                // Takes its context from the application singleton, so that must exist before the
                // first call.
                instance = new LocationManager(WristbandDemoApplication.getInstance());
            }
        }
        return instance;
    }

    private LocationManager(Context context) {
        // The application context keeps the client from holding on to an Activity.
        locationClient = new AMapLocationClient(context.getApplicationContext());
    }

    public void startLocation(WarpLocationListener locationListener) {
        // Replaces any earlier listener, so only the most recent caller receives the result.
        warpLocationListener = locationListener;
        locationClient.setLocationOption(getDefaultOption());
        //设置定位监听
        locationClient.setLocationListener(this.locationListener);
        //启动定位
        locationClient.startLocation();
    }

    public void stopLocation() {
        locationClient.stopLocation();
        warpLocationListener = null;
    }

    /**
     * The protocol setter is static, so HTTPS applies to every client, not just this option object.
     */
    private AMapLocationClientOption getDefaultOption() {
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        //可选，设置定位模式
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //可选，设置是否gps优先
        mOption.setGpsFirst(false);
        //可选，设置网络请求超时时间
        mOption.setHttpTimeOut(30000);
        //可选，设置定位间隔
        mOption.setInterval(2000);
        //可选，设置是否返回逆地理地址信息
        mOption.setNeedAddress(true);
        //可选，设置是否单次定位
        mOption.setOnceLocation(true);
        //可选，设置是否等待wifi刷新
        mOption.setOnceLocationLatest(false);
        //可选，设置网络请求的协议
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTPS);
        //可选，设置是否使用传感器
        mOption.setSensorEnable(false);
        //可选，设置是否开启wifi扫描
        mOption.setWifiScan(true);
        //可选，设置是否使用缓存定位
        mOption.setLocationCacheEnable(false);
        return mOption;
    }

}
