// Stand-in for the AMap map SDK's CameraUpdate (com.amap.api.maps): a change of the map's view: a
// new zoom, and a new centre when target is set.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
