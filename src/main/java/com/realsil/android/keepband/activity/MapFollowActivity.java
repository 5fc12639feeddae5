/*
 * Records a movement track on an AMap map. The activity is the map's LocationSource: the map calls
 * activate, which creates the location client, while the CustomToucherView toggles between stopped
 * (statue 0) and recording (statue 1). Fixes are requested only while recording. Each successful
 * fix goes to the map's own location dot, and each fix is joined to the previous one by a red
 * geodesic line, with a start marker at the first fix and an end marker when recording stops.
 * Pausing tears the client down. Back is ignored, so leaving goes through the close button's
 * confirmation.
 */
package com.realsil.android.keepband.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.PolylineOptions;
import com.realsil.android.keepband.R;
import com.realsil.android.keepband.view.CustomToucherView;

public class MapFollowActivity extends Activity implements LocationSource,AMapLocationListener {

    private MapView mapView;

    private AMap aMap;

    private CustomToucherView customToucherView;

    /**
     * 0 means stopped (the initial value) and 1 means recording; only touchComplete flips it.
     */
    private int statue;

    /**
     * Supplied by the map in activate and cleared in deactivate. onLocationChanged drops every fix
     * while this is null.
     */
    private LocationSource.OnLocationChangedListener mListener;
    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;

    /**
     * Last recorded point; the next fix is drawn as a segment from here, and it is where the end
     * marker goes.
     */
    private LatLng oldLatLng;

    /**
     * True means the next fix starts a new run: it gets a start marker and becomes the first point
     * without a segment.
     */
    private boolean isFirstLatLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_follow);

        customToucherView = (CustomToucherView)findViewById(R.id.statue);
        mapView = (MapView)findViewById(R.id.map);

        // MapView needs its host's lifecycle passed in. This onCreate call is paired with the
        // onResume, onPause, onSaveInstanceState and onDestroy calls further down.
        mapView.onCreate(savedInstanceState);

        isFirstLatLng = true;


        init();

    }


    private void init(){
        if(aMap == null){
            aMap = mapView.getMap();
        }

        // Registering as location source and enabling the location layer is what makes the map
        // call activate and deactivate.
        aMap.setLocationSource(this);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.setMyLocationEnabled(true);
        aMap.moveCamera(CameraUpdateFactory.zoomTo(13));

        setupLocationStyle();


        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitAlert();

            }
        });

        customToucherView.setTouchCallback(new CustomToucherView.TouchCallback() {
            @Override
            public void touchComplete() {
                // The client is rebuilt here if onPause's deactivate has nulled it, so the start
                // and stop calls below always have a client.
                initLocation();
                statue = (statue == 0)?1:0;
                customToucherView.setImgId((statue == 0)? R.drawable.start:R.drawable.stop);
                if(statue == 1){
                    isFirstLatLng = true;
                    mlocationClient.startLocation();
                    // A new run clears the previous run's lines and markers before fixes arrive.
                    aMap.clear();
                    aMap.getMapScreenMarkers().clear();
                    mapView.invalidate();
                }else{
                    mlocationClient.stopLocation();
                    // no end marker if no location was received yet
                    if (oldLatLng != null) {
                        // Stopping places an end marker at the last recorded point.
                        addMarket(oldLatLng, false);
                    }
                }
            }
            @Override
            public void touchStart() {

            }

            @Override
            public void touchCancel() {
            }
        });

    }






    /***
     *退出Alert
     */
    public void exitAlert() {
        // Confirming finishes the activity; the null negative listener makes cancel only dismiss
        // the dialog.
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage("是否要退出轨迹运动");
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                finish();
            }
        });

        builder.setNegativeButton(R.string.cancel,null);
        builder.create();
        builder.show();
    }



    /**
     *设置locationStyle图标
     */
    private void setupLocationStyle(){
        // Transparent fill and stroke hide the accuracy circle around the location dot while still
        // showing the dot.
        MyLocationStyle myLocationStyle = new MyLocationStyle();

        myLocationStyle.radiusFillColor(Color.TRANSPARENT);
        myLocationStyle.strokeColor(Color.TRANSPARENT);
        myLocationStyle.showMyLocation(true);


        aMap.setMyLocationStyle(myLocationStyle);

    }

    /**
     *画地图线
     */
    private void setUpMap(LatLng from, LatLng to) {

        // 绘制一个大地曲线
        aMap.addPolyline((new PolylineOptions()).add(from, to).geodesic(true).color(0xFFFF0000));
    }

    /***
     *设置点的标记
     */
    private void addMarket(LatLng latLng, boolean isStart) {
        // The marker icon is built from a layout: it is inflated, given the start or end image,
        // then turned into a bitmap for MarkerOptions.
        View view = View.inflate(this, R.layout.map_layout, null);
        ImageView infoWindow = (ImageView) view.findViewById(R.id.icon);

        //设置窗口的背景
        infoWindow.setImageResource(isStart?R.drawable.location_start:R.drawable.location_end);

        Bitmap bitmap = convertViewToBitmap(view);

        MarkerOptions options = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        //对Marker进行拖动
        options.draggable(true);
        //标示在地图上的位置
        options.position(new LatLng(latLng.latitude,latLng.longitude));

        aMap.addMarker(options);

    }

    /***
     * 将View转换成bitmap
     */
    public static Bitmap convertViewToBitmap(View view) {
        // The view is never attached to a window, so it is measured with UNSPECIFIED (natural
        // size) and laid out by hand. Without this its size would be 0 and the drawing cache would
        // hold nothing.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        return bitmap;
    }


    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Error code 0 means a usable fix; other codes are only logged with their text.
        if (mListener != null && amapLocation != null) {
            if (amapLocation != null && amapLocation.getErrorCode() == 0) {
                mListener.onLocationChanged(amapLocation);
                LatLng nowLatLng = new LatLng(amapLocation.getLatitude(),amapLocation.getLongitude());
                if(isFirstLatLng){
                    oldLatLng = nowLatLng;
                    isFirstLatLng = false;
                    addMarket(nowLatLng, true);
                }
                // This compares object references. On the first fix oldLatLng was just set to the
                // same object, so no segment is drawn. Every later fix is a new object, so a
                // segment is drawn even when the coordinates repeat.
                if(oldLatLng != nowLatLng){
                    Log.e("Amap",amapLocation.getLatitude()+","+amapLocation.getLongitude());
                    setUpMap(oldLatLng, nowLatLng);
                    oldLatLng = nowLatLng;

                }

            } else {
                String errText = "定位失败," + amapLocation.getErrorCode()+ ": " + amapLocation.getErrorInfo();
                Log.e("AmapErr",errText);
            }
        }
    }


    /**
     * 激活定位
     * @param onLocationChangedListener
     */
    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        // Only stores the map's listener and creates the client; fixes start only when the toggle
        // calls startLocation.
        mListener = onLocationChangedListener;
        initLocation();
    }

    /**
     * Creates the client once, using high-accuracy, continuous, GPS-first location with a 1000 ms
     * interval.
     */
    private void initLocation(){
        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(this);
            mLocationOption = new AMapLocationClientOption();
            //设置定位监听
            mlocationClient.setLocationListener(this);
            //设置为高精度定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位参数
            mlocationClient.setLocationOption(mLocationOption);
            // 此方法为每隔固定时间会发起一次定位请求，在合适时间调用stopLocation()方法来取消定位请求
            // 在定位结束后，在合适的生命周期调用onDestroy()方法
            mLocationOption.setOnceLocation(false);
            mLocationOption.setGpsFirst(true);
            mLocationOption.setInterval(1000);
        }
    }



    /**
     * 停止定位
     */
    @Override
    public void deactivate() {
        // Stops and destroys the client and nulls it, so the next initLocation builds a fresh one.
        mListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }


    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Pausing stops location but leaves statue unchanged, so the next tap toggles from
        // whatever state was showing.
        deactivate();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // The client may already be null here, because onPause's deactivate clears it.
        if(null != mlocationClient){
            mlocationClient.onDestroy();
        }
    }


    /**
     * Left empty so the back key does nothing; the close button's dialog is the way out.
     */
    @Override
    public void onBackPressed() {

    }
}
