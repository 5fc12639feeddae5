/*
 * Turns map points into the text form of a stored motion path and back. Reading is lenient: a
 * point that fails to parse is dropped, so a damaged path yields fewer points instead of an error.
 */
package com.realsil.android.sport_motion;

import android.text.TextUtils;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Points as text, as stored in SportMotionRecord: a point is "latitude,longitude" and a path is
 * its points joined by ";".
 */
public class MotionUtils {

    public static String getLatLngPathLineString(List<LatLng> points) {
        StringBuilder sb = new StringBuilder();
        for (LatLng point : points) {
            // The separator goes only between points: two points give "1.0,2.0;3.0,4.0", and an
            // empty list gives an empty string.
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(getLatLngString(point));
        }
        return sb.toString();
    }

    public static String getLatLngString(LatLng point) {
        return point.latitude + "," + point.longitude;
    }

    public static List<LatLng> parseLatLngLocations(String pathLine) {
        List<LatLng> points = new ArrayList<>();
        if (TextUtils.isEmpty(pathLine)) {
            return points;
        }
        // An empty piece from a doubled separator parses to null and is skipped.
        for (String point : pathLine.split(";")) {
            LatLng latLng = parseLatLngLocation(point);
            if (latLng != null) {
                points.add(latLng);
            }
        }
        return points;
    }

    /** null for an empty or malformed point. */
    public static LatLng parseLatLngLocation(String point) {
        if (TextUtils.isEmpty(point)) {
            return null;
        }
        String[] parts = point.split(",");
        // Exactly two parts are needed, so "1,2,3" or "1" is rejected; a part that is not a number
        // is rejected by the catch below.
        if (parts.length != 2) {
            return null;
        }
        try {
            return new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
