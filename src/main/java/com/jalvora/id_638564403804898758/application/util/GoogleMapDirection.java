/*
 * Supports map routing: a static method builds a driving directions request URL from two
 * coordinates, and an instance method turns encoded polyline strings into one ordered list of
 * LatLng points.
 */
package com.jalvora.id_638564403804898758.application.util;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class GoogleMapDirection {
    /**
     * Builds a driving-directions request URL on the directions service address (the
     * directions_url setting) with metric units; coordinates are written with Java's default
     * double formatting.
     */
    public static String getDirectionURL(String directionsUrl, LatLng source, LatLng dest) {
        // For source (1.5, 2.0) and dest (3.0, 4.25) the query begins
        // origin=1.5,2.0&destination=3.0,4.25, then adds the fixed sensor, units and mode values.
        String sourceAPI = directionsUrl + "?";
        String originParam = "origin=" + source.latitude + "," + source.longitude;
        String destinationParam = "&destination=" + dest.latitude + "," + dest.longitude;
        String sensor = "&sensor=false";
        String unitsParam = "&units=metric";
        String mode = "&mode=driving";
        String parameters = originParam + destinationParam + sensor + unitsParam + mode;
        return sourceAPI + parameters;
    }

    public ArrayList<LatLng> getPolyPoints(ArrayList<String> poly){
        ArrayList<LatLng> polypoints = new ArrayList<>();
        int len;
        int index;
        int lat;
        int lng;

        // Decode each encoded polyline into its lat/lng points
        for (String pl : poly) {
            // Position and totals restart for each string, so every polyline decodes on its own
            // and its points follow the previous one's.
            index = 0;
            lat = 0;
            lng = 0;
            len = pl.length();
            while (index < len) {
                int b;
                int shift = 0;
                int result = 0;
                do {
                    // Each character minus 63 gives 5 data bits plus the continuation flag 0x20;
                    // 'A' gives 2, even, so dlat is 1, while '@' gives 1, odd, so dlat is ~0, that
                    // is -1.
                    b = pl.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
                lat += dlat;

                shift = 0;
                result = 0;
                do {
                    b = pl.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
                lng += dlng;

                // Totals count 1E-5 degree steps, so lat 1 becomes 0.00001.
                LatLng p = new LatLng((((double) lat / 1E5)),
                        (((double) lng / 1E5)));
                polypoints.add(p);
            }
        }
        return polypoints;
    }
}
