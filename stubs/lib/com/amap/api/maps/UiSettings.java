// Stand-in for the AMap map SDK's UiSettings (com.amap.api.maps): the map's own controls.
package com.amap.api.maps;

public final class UiSettings {

    private final MapView mapView;

    UiSettings(MapView mapView) {
        this.mapView = mapView;
    }

    /** Shows or hides the button that centres the map on the user's position. */
    public void setMyLocationButtonEnabled(boolean enabled) {
        mapView.showLocateButton(enabled);
    }
}
