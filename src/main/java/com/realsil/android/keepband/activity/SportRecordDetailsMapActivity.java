/*
 * Shows a finished run passed in the intent extra "sport_data": onCreate fills the text fields
 * from the PathRecord, then showPath draws the track, start and end markers, and centres the
 * camera on it. The MapView is created in onCreate and gets every later lifecycle callback
 * forwarded from this activity. Without those calls it would not draw or free its resources.
 */
package com.realsil.android.keepband.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.PolylineOptions;
import com.realsil.android.commmon.bean.PathRecord;
import com.realsil.android.keepband.R;
import com.realsil.android.keepband.utility.StringUtil;

import java.util.List;

/**
 * Shows one stored run, the PathRecord in extra "sport_data": its track with start and end
 * markers, and its figures.
 */
public class SportRecordDetailsMapActivity extends BaseFragmentActivity {
    /**
     * Needs the activity's lifecycle forwarded. onCreate creates it, and the four overrides below
     * pass on resume, pause, save and destroy.
     */
    private MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sport_record_details_map);
        mapView = (MapView) findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        findViewById(R.id.ivDetailBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The extra must be present, since record is used straight away on the next lines.
        PathRecord record = getIntent().getParcelableExtra("sport_data");
        ((TextView) findViewById(R.id.tv_detail_date)).setText(record.getDateTag());
        ((TextView) findViewById(R.id.tv_detail_distance)).setText(StringUtil.formatDouble(record.getDistance()));
        ((TextView) findViewById(R.id.tv_detail_duration)).setText(SportMapActivity.formatDuration(record.getDuration()));
        ((TextView) findViewById(R.id.tv_detail_speed)).setText(StringUtil.formatDouble(record.getSpeed()));
        ((TextView) findViewById(R.id.tv_detail_distribution)).setText(StringUtil.formatDouble(record.getDistribution()));
        ((TextView) findViewById(R.id.tv_detail_calorie)).setText(StringUtil.formatDouble(record.getCalorie()));
        // Runs after mapView.onCreate, so getMap() comes from a map view that has already been
        // created.
        showPath(mapView.getMap(), record);
    }

    private void showPath(AMap aMap, PathRecord record) {
        List<LatLng> points = record.getPathline();
        // With no points nothing is drawn, not even the markers, and the camera keeps its default
        // position.
        if (points.isEmpty()) {
            return;
        }
        // One geodesic polyline through all the points in recorded order, in opaque red (ARGB).
        aMap.addPolyline(new PolylineOptions().add(points.toArray(new LatLng[0])).geodesic(true).color(0xFFFF0000));
        if (record.getStartpoint() != null) {
            SportMapActivity.addMarker(this, aMap, record.getStartpoint(), true);
        }
        if (record.getEndpoint() != null) {
            SportMapActivity.addMarker(this, aMap, record.getEndpoint(), false);
        }
        // Centre on the middle of the track's bounds.
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        // The starting values are the far ends of the valid ranges, so the first point replaces
        // all four. For example, points (30.0, 120.0) and (30.2, 120.4) give the centre (30.1,
        // 120.2).
        for (LatLng p : points) {
            minLat = Math.min(minLat, p.latitude);
            maxLat = Math.max(maxLat, p.latitude);
            minLng = Math.min(minLng, p.longitude);
            maxLng = Math.max(maxLng, p.longitude);
        }
        // Zoom is always 16, so a long track can run past the screen edges; the bounds only pick
        // the centre.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng((minLat + maxLat) / 2, (minLng + maxLng) / 2), 16));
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
        mapView.onDestroy();
    }
}
