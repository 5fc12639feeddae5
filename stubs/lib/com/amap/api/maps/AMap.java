// Stand-in for the AMap map SDK's AMap (com.amap.api.maps): the state of one MapView: the camera
// (centre and zoom), the markers and lines added, and the my-location layer, which activates the
// LocationSource and follows the positions it reports. MapView draws this state.
package com.amap.api.maps;

import android.location.Location;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {

    static final float MIN_ZOOM = 3f;
    static final float MAX_ZOOM = 20f;

    private final MapView mapView;
    private final UiSettings uiSettings;
    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    LatLng target = new LatLng(0, 0);
    float zoom = 10f;
    MyLocationStyle myLocationStyle = new MyLocationStyle();
    Location myLocation;
    boolean myLocationEnabled;
    private LocationSource locationSource;
    private boolean sourceActive;

    private final LocationSource.OnLocationChangedListener locationListener = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                myLocation = location;
                target = new LatLng(location.getLatitude(), location.getLongitude());
                mapView.postInvalidate();
            }
        }
    };

    AMap(MapView mapView) {
        this.mapView = mapView;
        this.uiSettings = new UiSettings(mapView);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setLocationSource(LocationSource source) {
        setSourceActive(false);
        locationSource = source;
        setSourceActive(myLocationEnabled);
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        setSourceActive(enabled);
        mapView.postInvalidate();
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
        mapView.postInvalidate();
    }

    public void moveCamera(CameraUpdate update) {
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        if (update.target != null) {
            target = update.target;
        }
        mapView.postInvalidate();
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        mapView.postInvalidate();
        return polyline;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        mapView.postInvalidate();
        return marker;
    }

    /** Removes every marker and line. */
    public void clear() {
        markers.clear();
        polylines.clear();
        mapView.postInvalidate();
    }

    /** The markers now inside the view (a new list). */
    public List<Marker> getMapScreenMarkers() {
        List<Marker> onScreen = new ArrayList<>();
        for (Marker marker : markers) {
            float[] p = mapView.toScreen(marker.getPosition());
            if (p[0] >= 0 && p[0] <= mapView.getWidth() && p[1] >= 0 && p[1] <= mapView.getHeight()) {
                onScreen.add(marker);
            }
        }
        return onScreen;
    }

    void moveToMyLocation() {
        if (myLocation != null) {
            target = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
            mapView.postInvalidate();
        }
    }

    /** Activates or deactivates the location source (each only once). */
    void setSourceActive(boolean active) {
        if (locationSource == null || active == sourceActive) {
            return;
        }
        sourceActive = active;
        if (active) {
            locationSource.activate(locationListener);
        } else {
            locationSource.deactivate();
        }
    }
}
