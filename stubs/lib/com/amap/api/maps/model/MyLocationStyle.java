// Stand-in for the AMap map SDK's MyLocationStyle (com.amap.api.maps.model): how the map shows the
// user's position: a dot, and a circle of the fix's accuracy in these fill and stroke colours.
package com.amap.api.maps.model;

import android.graphics.Color;

public class MyLocationStyle {

    private int radiusFillColor = Color.argb(40, 0, 120, 255);
    private int strokeColor = Color.argb(120, 0, 120, 255);
    private boolean showMyLocation = true;

    public MyLocationStyle radiusFillColor(int color) {
        this.radiusFillColor = color;
        return this;
    }

    public MyLocationStyle strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public MyLocationStyle showMyLocation(boolean show) {
        this.showMyLocation = show;
        return this;
    }

    public int getRadiusFillColor() {
        return radiusFillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public boolean isMyLocationShowing() {
        return showMyLocation;
    }
}
