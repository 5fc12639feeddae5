// Stand-in for the AMap map SDK's MapView (com.amap.api.maps), a map renderer. This draws no map
// tiles: on a plain ground it draws, in Web Mercator projection around the camera's centre, the
// lines (geodesic ones along the great circle) and markers added to its AMap, and the user's
// position with its accuracy circle. A drag pans the map, or moves a draggable marker it starts on.
// The location source runs while the view is resumed and my-location is on.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.List;

public class MapView extends FrameLayout {

    private static final String KEY_LAT = "amap.camera.lat";
    private static final String KEY_LNG = "amap.camera.lng";
    private static final String KEY_ZOOM = "amap.camera.zoom";
    private static final float LINE_WIDTH = 10f;        // px
    private static final int GEODESIC_STEPS = 16;       // pieces each geodesic segment is drawn in

    private final AMap map;
    private final ImageButton locateButton;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float density;
    private float lastX, lastY;
    private Marker dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        density = getResources().getDisplayMetrics().density;
        map = new AMap(this);
        locateButton = new ImageButton(context);
        locateButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        locateButton.setVisibility(GONE);
        locateButton.setOnClickListener(v -> map.moveToMyLocation());
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        params.setMargins(0, 0, (int) (12 * density), (int) (12 * density));
        addView(locateButton, params);
    }

    public AMap getMap() {
        return map;
    }

    /** Restores the camera saved by onSaveInstanceState. */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ZOOM)) {
            map.target = new LatLng(savedInstanceState.getDouble(KEY_LAT), savedInstanceState.getDouble(KEY_LNG));
            map.zoom = savedInstanceState.getFloat(KEY_ZOOM);
        }
    }

    public void onResume() {
        map.setSourceActive(map.myLocationEnabled);
    }

    public void onPause() {
        map.setSourceActive(false);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putDouble(KEY_LAT, map.target.latitude);
        outState.putDouble(KEY_LNG, map.target.longitude);
        outState.putFloat(KEY_ZOOM, map.zoom);
    }

    /** Stops the location source and drops what was drawn. */
    public void onDestroy() {
        map.setSourceActive(false);
        map.clear();
    }

    void showLocateButton(boolean show) {
        locateButton.setVisibility(show ? VISIBLE : GONE);
    }

    private double worldSize() {
        return 256 * density * Math.pow(2, map.zoom);
    }

    private double[] toWorld(LatLng p) {
        double lat = Math.max(-85.05, Math.min(85.05, p.latitude));
        double sin = Math.sin(Math.toRadians(lat));
        double w = worldSize();
        return new double[]{(p.longitude + 180) / 360 * w, (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * w};
    }

    /** Screen position of p in this view. */
    float[] toScreen(LatLng p) {
        double[] world = toWorld(p);
        double[] centre = toWorld(map.target);
        return new float[]{(float) (getWidth() / 2f + world[0] - centre[0]), (float) (getHeight() / 2f + world[1] - centre[1])};
    }

    private LatLng fromScreen(float x, float y) {
        double[] centre = toWorld(map.target);
        double w = worldSize();
        double wx = centre[0] + x - getWidth() / 2f;
        double wy = centre[1] + y - getHeight() / 2f;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / w))));
        return new LatLng(lat, wx / w * 360 - 180);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(242, 239, 233));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(LINE_WIDTH);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (Polyline polyline : map.polylines) {
            drawLine(canvas, polyline.getOptions());
        }
        if (map.myLocationEnabled && map.myLocation != null && map.myLocationStyle.isMyLocationShowing()) {
            float[] p = toScreen(new LatLng(map.myLocation.getLatitude(), map.myLocation.getLongitude()));
            double metresPerPixel = 40075016.686 * Math.cos(Math.toRadians(map.myLocation.getLatitude())) / worldSize();
            float accuracy = (float) (map.myLocation.getAccuracy() / metresPerPixel);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(map.myLocationStyle.getRadiusFillColor());
            canvas.drawCircle(p[0], p[1], accuracy, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(map.myLocationStyle.getStrokeColor());
            canvas.drawCircle(p[0], p[1], accuracy, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(p[0], p[1], 8 * density, paint);
            paint.setColor(Color.rgb(0, 120, 255));
            canvas.drawCircle(p[0], p[1], 6 * density, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : map.markers) {
            float[] p = toScreen(marker.getPosition());
            Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
            if (icon != null) {                         // anchored at the middle of its bottom edge
                canvas.drawBitmap(icon, p[0] - icon.getWidth() / 2f, p[1] - icon.getHeight(), null);
            } else {
                paint.setColor(Color.RED);
                canvas.drawCircle(p[0], p[1] - 10 * density, 8 * density, paint);
            }
        }
    }

    private void drawLine(Canvas canvas, PolylineOptions options) {
        List<LatLng> points = options.getPoints();
        if (points.size() < 2) {
            return;
        }
        path.reset();
        float[] start = toScreen(points.get(0));
        path.moveTo(start[0], start[1]);
        for (int i = 1; i < points.size(); i++) {
            int steps = options.isGeodesic() ? GEODESIC_STEPS : 1;
            for (int s = 1; s <= steps; s++) {
                float[] p = toScreen(s == steps ? points.get(i) : greatCircle(points.get(i - 1), points.get(i), (double) s / steps));
                path.lineTo(p[0], p[1]);
            }
        }
        paint.setColor(options.getColor());
        canvas.drawPath(path, paint);
    }

    /** The point at fraction f of the great circle from a to b. */
    private static LatLng greatCircle(LatLng a, LatLng b, double f) {
        double[] u = unit(a), v = unit(b);
        double angle = Math.acos(Math.max(-1, Math.min(1, u[0] * v[0] + u[1] * v[1] + u[2] * v[2])));
        if (angle < 1e-12) {
            return a;
        }
        double ka = Math.sin((1 - f) * angle) / Math.sin(angle), kb = Math.sin(f * angle) / Math.sin(angle);
        double x = ka * u[0] + kb * v[0], y = ka * u[1] + kb * v[1], z = ka * u[2] + kb * v[2];
        return new LatLng(Math.toDegrees(Math.atan2(z, Math.hypot(x, y))), Math.toDegrees(Math.atan2(y, x)));
    }

    private static double[] unit(LatLng p) {
        double lat = Math.toRadians(p.latitude), lng = Math.toRadians(p.longitude);
        return new double[]{Math.cos(lat) * Math.cos(lng), Math.cos(lat) * Math.sin(lng), Math.sin(lat)};
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only one-finger panning and marker dragging are handled here. Other actions, such as a
        // second finger going down, fall through to FrameLayout, so this stub has no pinch zoom,
        // unlike the SDK's map, whose gestures include it.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                // A draggable marker is picked up as soon as the finger goes down on it, whereas
                // the SDK starts a marker drag only after a long press.
                dragging = markerAt(lastX, lastY);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging != null) {
                    float[] p = toScreen(dragging.getPosition());
                    dragging.setPosition(fromScreen(p[0] + event.getX() - lastX, p[1] + event.getY() - lastY));
                } else {
                    map.target = fromScreen(getWidth() / 2f - (event.getX() - lastX), getHeight() / 2f - (event.getY() - lastY));
                }
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = null;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** The topmost draggable marker whose picture covers (x, y). */
    private Marker markerAt(float x, float y) {
        for (int i = map.markers.size() - 1; i >= 0; i--) {
            Marker marker = map.markers.get(i);
            float[] p = toScreen(marker.getPosition());
            Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
            float halfWidth = icon != null ? icon.getWidth() / 2f : 8 * density;
            float height = icon != null ? icon.getHeight() : 18 * density;
            if (marker.isDraggable() && Math.abs(x - p[0]) <= halfWidth && y <= p[1] && y >= p[1] - height) {
                return marker;
            }
        }
        return null;
    }
}
