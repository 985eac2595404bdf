// Stand-in for the Google Play services MapView (not served): draws its GoogleMap's markers, lines and my-location layer, and answers taps.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

public class MapView extends FrameLayout {
    private static final String STATE_CAMERA = "com.google.android.gms.maps.MapView.camera";

    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View infoView;
    private Marker infoMarker;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /** The map is handed out from the main looper, as the real view does once it is ready. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    public GoogleMap getMap() {
        return map;
    }

    /** Restores the camera that onSaveInstanceState kept. */
    public void onCreate(Bundle savedInstanceState) {
        // The map works even if this is never called, unlike the real view, which shows nothing
        // until the host forwards onCreate.
        double[] c = savedInstanceState != null ? savedInstanceState.getDoubleArray(STATE_CAMERA) : null;
        if (c != null) {
            map.camera = new CameraPosition(new LatLng(c[0], c[1]), (float) c[2], (float) c[3], (float) c[4]);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition c = map.camera;
        outState.putDoubleArray(STATE_CAMERA, new double[]{c.target.latitude, c.target.longitude, c.zoom, c.tilt, c.bearing});
    }

    // The stand-in holds no renderer or location resources, so the remaining lifecycle calls have nothing to do.
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    /** Screen position of a point under the current camera (Web Mercator, 256 dp world at zoom 0; tilt and bearing ignored). */
    private float[] toScreen(LatLng p) {
        CameraPosition c = map.camera;
        double world = 256.0 * getResources().getDisplayMetrics().density * Math.pow(2, c.zoom);
        double dx = ((p.longitude - c.target.longitude) / 360.0 % 1.0 + 1.5) % 1.0 - 0.5;
        double dy = GoogleMap.mercatorY(p.latitude) - GoogleMap.mercatorY(c.target.latitude);
        return new float[]{(float) (getWidth() / 2.0 + dx * world), (float) (getHeight() / 2.0 + dy * world)};
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    private boolean onMyLocationButton(float x, float y) {
        return map.myLocationEnabled && map.uiSettings.myLocationButtonEnabled
                && x >= getWidth() - dp(52) && x <= getWidth() - dp(12) && y >= dp(12) && y <= dp(52);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A flat fill stands in for the real view's map tiles, so no roads, labels or terrain
        // appear.
        canvas.drawColor(0xffede9e0);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (Polyline line : map.polylines) {
            Path path = new Path();
            List<LatLng> points = line.getPoints();
            for (int i = 0; i < points.size(); i++) {
                float[] p = toScreen(points.get(i));
                if (i == 0) path.moveTo(p[0], p[1]);
                else path.lineTo(p[0], p[1]);
            }
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, paint);
        }
        for (Marker marker : map.markers) {
            float[] p = toScreen(marker.getPosition());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            paint.setColor(0xff555555);
            canvas.drawLine(p[0], p[1], p[0], p[1] - dp(16), paint);
            paint.setStyle(Paint.Style.FILL);
            // Each marker is drawn as a stem and a disc in its hue, not as the real pin image.
            paint.setColor(Color.HSVToColor(new float[]{marker.getHue(), 0.85f, 0.95f}));
            canvas.drawCircle(p[0], p[1] - dp(24), dp(8), paint);
        }
        if (map.myLocationEnabled) {
            Location here = map.myLocation();
            if (here != null) {
                float[] p = toScreen(new LatLng(here.getLatitude(), here.getLongitude()));
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.WHITE);
                // The dot has no accuracy circle around it, unlike the real my-location layer.
                canvas.drawCircle(p[0], p[1], dp(8), paint);
                paint.setColor(0xff4285f4);
                canvas.drawCircle(p[0], p[1], dp(6), paint);
            }
            if (map.uiSettings.myLocationButtonEnabled) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.WHITE);
                canvas.drawRect(getWidth() - dp(52), dp(12), getWidth() - dp(12), dp(52), paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                paint.setColor(0xff666666);
                canvas.drawCircle(getWidth() - dp(32), dp(32), dp(8), paint);
            }
        }
    }

    /** Keeps one child for the marker whose info window is shown, built by the adapter as the real map does, above its pin. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Marker shown = null;
        for (Marker marker : map.markers) {
            if (marker.isInfoWindowShown()) shown = marker;
        }
        if (shown != infoMarker) {
            if (infoView != null) removeViewInLayout(infoView);
            infoView = shown != null ? infoWindowFor(shown) : null;
            infoMarker = infoView != null ? shown : null;
            if (infoView != null) addViewInLayout(infoView, -1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT), true);
        }
        if (infoView != null) {
            infoView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
            float[] p = toScreen(infoMarker.getPosition());
            int l = (int) (p[0] - infoView.getMeasuredWidth() / 2f);
            int t = (int) (p[1] - dp(34)) - infoView.getMeasuredHeight();
            infoView.layout(l, t, l + infoView.getMeasuredWidth(), t + infoView.getMeasuredHeight());
        }
    }

    private View infoWindowFor(Marker marker) {
        GoogleMap.InfoWindowAdapter adapter = map.infoWindowAdapter;
        View window = adapter != null ? adapter.getInfoWindow(marker) : null;
        if (window != null) return detached(window);
        View contents = adapter != null ? adapter.getInfoContents(marker) : null;
        if (contents == null) {
            if (marker.getTitle() == null) return null;
            TextView title = new TextView(getContext());
            title.setText(marker.getTitle());
            title.setTextColor(Color.BLACK);
            contents = title;
        }
        FrameLayout frame = new FrameLayout(getContext());
        frame.setBackgroundColor(Color.WHITE);
        frame.setPadding((int) dp(8), (int) dp(8), (int) dp(8), (int) dp(8));
        frame.addView(detached(contents));
        return frame;
    }

    private static View detached(View v) {
        if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
        return v;
    }

    /** The map surface takes every touch, as the real one does: info windows are pictures, not live views. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finger lift is acted on; dragging and pinching never pan or zoom the camera as
        // they do on the real map.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            onTap(event.getX(), event.getY());
        }
        return true;
    }

    private void onTap(float x, float y) {
        if (infoView != null && x >= infoView.getLeft() && x <= infoView.getRight() && y >= infoView.getTop() && y <= infoView.getBottom()) {
            if (map.onInfoWindowClickListener != null) map.onInfoWindowClickListener.onInfoWindowClick(infoMarker);
            return;
        }
        if (onMyLocationButton(x, y)) {
            if (map.onMyLocationButtonClickListener == null || !map.onMyLocationButtonClickListener.onMyLocationButtonClick()) {
                Location here = map.myLocation();
                if (here != null) map.moveTo(new LatLng(here.getLatitude(), here.getLongitude()));
            }
            return;
        }
        for (int i = map.markers.size() - 1; i >= 0; i--) {
            Marker marker = map.markers.get(i);
            float[] p = toScreen(marker.getPosition());
            if (Math.hypot(x - p[0], y - (p[1] - dp(24))) <= dp(20)) {
                marker.showInfoWindow();
                map.moveTo(marker.getPosition());
                return;
            }
        }
        if (infoMarker != null) infoMarker.hideInfoWindow();
    }
}
