// Stand-in for the AMap map SDK's Polyline (com.amap.api.maps.model): a line on the map, as added
// by AMap.addPolyline.
package com.amap.api.maps.model;

public final class Polyline {

    private final PolylineOptions options;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }

    public PolylineOptions getOptions() {
        return options;
    }
}
