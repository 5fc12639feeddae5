/*
 * Callback pair for a location lookup: one method receives coordinates and place names, the other
 * an error code.
 */
package com.android.rcc.listener;

public interface WarpLocationListener {
    public void locationSuccess(double longitude, double latitude, String country, String province, String city, String district);
    public void locationFail(String errcode);
}
