/*
 * Ties a self-repeating fix request, the map and the saved record together. startRecord resets the
 * track and posts mRequestFix, which asks LocationManager for a fix and reposts itself every
 * FIX_INTERVAL ms. Each fix reaches addPoint on the main looper, which moves the my-location dot,
 * extends the distance and draws a segment. stopRecord cancels the loop, freezes the figures and
 * turns the track into a SportMotionRecord. isRecording, mPoints, mDistance and the times are
 * shared by these steps and touched only on the main looper.
 */
package com.realsil.android.keepband.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.android.rcc.listener.WarpLocationListener;
import com.realsil.android.commmon.bean.SportMotionRecord;
import com.realsil.android.db.DataManager;
import com.realsil.android.db.RealmHelper;
import com.realsil.android.keepband.R;
import com.realsil.android.keepband.utility.LocationManager;
import com.realsil.android.keepband.utility.StringUtil;
import com.realsil.android.sport_motion.MotionUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Records a run: between a start and a stop tap it asks LocationManager for a fix every
 * FIX_INTERVAL ms, draws the track with start and end markers, and on stop stores it as a
 * SportMotionRecord. Leaving while recording stops and stores the run too.
 */
public class SportMapActivity extends BaseFragmentActivity implements LocationSource {
    private static final String TAG = "SportMapActivity";
    private static final boolean D = true;

    /** ms between two location requests; LocationManager answers each with one fix. */
    private static final int FIX_INTERVAL = 2000;
    /** Body weight in kg and factor the app's calorie figures use (see DataRecv). */
    private static final double WEIGHT = 60;
    private static final double CALORIE_FACTOR = 1.036;

    private MapView mapView;
    private AMap aMap;
    private ImageView mivStart;
    private TextView mtvDistance;
    private TextView mtvDuration;

    private OnLocationChangedListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private boolean isRecording = false;
    private final List<LatLng> mPoints = new ArrayList<>();
    /** Track length so far, in metres. */
    private double mDistance;
    private long mStartTime;
    private long mEndTime;

    /**
     * Runs on the main looper and reposts itself, so requests repeat until stopRecord removes it.
     * Each run also refreshes the figures, which makes the clock tick even when no fix arrives.
     */
    private final Runnable mRequestFix = new Runnable() {
        @Override
        public void run() {
            LocationManager.getInstance().startLocation(mLocationListener);
            showFigures();
            mHandler.postDelayed(this, FIX_INTERVAL);
        }
    };

    private final WarpLocationListener mLocationListener = new WarpLocationListener() {
        @Override
        public void locationSuccess(final double longitude, final double latitude, String country, String province, String city, String district) {
            // Posting moves the point onto the main looper, where the track, the map and the
            // figures are changed; LatLng takes latitude first.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    addPoint(new LatLng(latitude, longitude));
                }
            });
        }

        @Override
        public void locationFail(String errcode) {
            Log.e(TAG, "location failed: " + errcode);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sport_map);
        mapView = (MapView) findViewById(R.id.map);
        // MapView needs each lifecycle call forwarded, starting with onCreate and the saved state.
        mapView.onCreate(savedInstanceState);
        mivStart = (ImageView) findViewById(R.id.iv_sport_start);
        mtvDistance = (TextView) findViewById(R.id.tv_sport_map_distance);
        mtvDuration = (TextView) findViewById(R.id.tv_sport_map_duration);

        aMap = mapView.getMap();
        // With this activity as location source and the my-location layer on, the map passes its
        // listener to activate, and addPoint feeds that listener.
        aMap.setLocationSource(this);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.setMyLocationEnabled(true);
        aMap.moveCamera(CameraUpdateFactory.zoomTo(16));

        mivStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRecording) {
                    stopRecord();
                } else {
                    startRecord();
                }
            }
        });
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Before any run both times and the distance are zero, so the screen reads 00:00:00 and a
        // zero distance.
        showFigures();
    }

    private void startRecord() {
        isRecording = true;
        mivStart.setImageResource(R.drawable.stop);
        // A new run wipes the previous track's lines and markers.
        aMap.clear();
        mPoints.clear();
        mDistance = 0;
        mStartTime = System.currentTimeMillis();
        // post rather than postDelayed, so the first fix is asked for at once.
        mHandler.post(mRequestFix);
    }

    private void stopRecord() {
        isRecording = false;
        mivStart.setImageResource(R.drawable.start);
        // Cancelling the loop before stopping location means no new request goes out; a fix
        // already under way is dropped by the isRecording check in addPoint.
        mHandler.removeCallbacks(mRequestFix);
        LocationManager.getInstance().stopLocation();
        // mEndTime is set before showFigures so the displayed duration freezes at the run's
        // length.
        mEndTime = System.currentTimeMillis();
        showFigures();
        // A run without any fix has no track to keep.
        if (mPoints.isEmpty()) {
            return;
        }
        LatLng end = mPoints.get(mPoints.size() - 1);
        addMarker(this, aMap, end, false);

        // Worked figures: 3000 m over 1200 s give 3 km, 186.48 kcal (60 × 3 × 1.036), 9 km/h and a
        // pace of 20 min / 3 km ≈ 6.67 min/km.
        double km = mDistance / 1000;
        long seconds = (mEndTime - mStartTime) / 1000;
        SportMotionRecord record = new SportMotionRecord();
        record.setDistance(km);
        record.setDuration(seconds);
        record.setPathLine(MotionUtils.getLatLngPathLineString(mPoints));
        record.setStratPoint(MotionUtils.getLatLngString(mPoints.get(0)));
        record.setEndPoint(MotionUtils.getLatLngString(end));
        record.setmStartTime(mStartTime);
        record.setmEndTime(mEndTime);
        record.setCalorie(WEIGHT * km * CALORIE_FACTOR);
        // Zero seconds, or a one-point track of 0 km, would divide by zero, so those figures are
        // stored as 0.
        record.setSpeed(seconds > 0 ? km / (seconds / 3600.0) : 0);
        record.setDistribution(km > 0 ? (seconds / 60.0) / km : 0);
        // The date tag uses the device's default time zone; Locale.US keeps the digits ASCII.
        record.setDateTag(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(mStartTime)));
        // A Realm is opened just for this save and closed straight after, on the main thread.
        DataManager dataManager = new DataManager(new RealmHelper());
        dataManager.insertSportRecord(record);
        dataManager.closeRealm();
        if (D) Log.d(TAG, "run saved: " + km + " km, " + seconds + " s");
    }

    private void addPoint(LatLng point) {
        // The my-location dot follows every fix while the map has a listener, even outside a run;
        // the listener is null after deactivate.
        if (mListener != null) {
            Location location = new Location(TAG);
            location.setLatitude(point.latitude);
            location.setLongitude(point.longitude);
            mListener.onLocationChanged(location);
        }
        // A fix that arrives after stop is not part of the run.
        if (!isRecording) {
            return;
        }
        if (mPoints.isEmpty()) {
            addMarker(this, aMap, point, true);
        } else {
            LatLng last = mPoints.get(mPoints.size() - 1);
            float[] metres = new float[1];
            // distanceBetween puts the metres between the two fixes in the array's first slot.
            // Summing these makes mDistance the length along the track, not the start-to-end
            // distance.
            Location.distanceBetween(last.latitude, last.longitude, point.latitude, point.longitude, metres);
            mDistance += metres[0];
            // One opaque red geodesic segment per pair of fixes, so the line grows without
            // redrawing earlier parts.
            aMap.addPolyline(new PolylineOptions().add(last, point).geodesic(true).color(0xFFFF0000));
        }
        mPoints.add(point);
        showFigures();
    }

    private void showFigures() {
        // While recording the duration runs up to now; after a stop it stays at the saved end
        // time.
        long end = isRecording ? System.currentTimeMillis() : mEndTime;
        mtvDuration.setText(formatDuration((end - mStartTime) / 1000));
        mtvDistance.setText(StringUtil.formatDouble(mDistance / 1000));
    }

    static String formatDuration(long seconds) {
        // Hours are not capped at 24: 3725 s prints 01:02:05 and 90000 s prints 25:00:00.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Puts the start or end marker (the map_layout picture) on the map.
     */
    static void addMarker(Context context, AMap map, LatLng latLng, boolean isStart) {
        // The marker picture is inflated, its icon set to the start or end drawable, and rendered
        // to a bitmap for BitmapDescriptorFactory.
        View view = View.inflate(context, R.layout.map_layout, null);
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(isStart ? R.drawable.location_start : R.drawable.location_end);
        Bitmap bitmap = MapFollowActivity.convertViewToBitmap(view);
        map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bitmap)).position(latLng));
    }

    /**
     * The map's my-location layer follows the fixes of the run.
     */
    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        mListener = onLocationChangedListener;
    }

    @Override
    public void deactivate() {
        mListener = null;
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
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A run still going is saved before the map is torn down, since stopRecord also draws the
        // end marker on aMap.
        if (isRecording) {
            stopRecord();
        }
        mapView.onDestroy();
    }
}
