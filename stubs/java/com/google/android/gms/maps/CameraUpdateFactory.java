// Stand-in for the Google Play services maps CameraUpdateFactory (not served): camera updates computed with the Web Mercator projection.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return cameraPosition;
            }
        };
    }

    /** Fits the bounds into the map view less padding; like the real one it needs the view laid out. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                if (map.view.getWidth() == 0 || map.view.getHeight() == 0) {
                    throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
                }
                return fit(map, bounds, map.view.getWidth(), map.view.getHeight(), padding);
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return fit(map, bounds, width, height, padding);
            }
        };
    }

    /** Centre of the bounds in projected space, and the largest zoom at which their span fits the box. */
    private static CameraPosition fit(GoogleMap map, LatLngBounds bounds, int width, int height, int padding) {
        double west = bounds.southwest.longitude;
        double east = bounds.northeast.longitude;
        double spanX = ((east - west) % 360.0 + 360.0) % 360.0 / 360.0;
        double yNorth = GoogleMap.mercatorY(bounds.northeast.latitude);
        double ySouth = GoogleMap.mercatorY(bounds.southwest.latitude);
        double spanY = ySouth - yNorth;
        double tile = 256.0 * map.view.getResources().getDisplayMetrics().density;
        double zoom = Math.min(
                Math.log(Math.max(1, width - 2 * padding) / (spanX * tile)),
                Math.log(Math.max(1, height - 2 * padding) / (spanY * tile))) / Math.log(2);
        double centerY = (yNorth + ySouth) / 2;
        double centerLat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * centerY))));
        LatLng center = new LatLng(centerLat, west + spanX * 180.0);
        return new CameraPosition(center, (float) Math.min(zoom, Float.MAX_VALUE), 0, 0);
    }
}
