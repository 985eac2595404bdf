// Stand-in for the Google Play services maps Polyline (not served): a line on a stand-in map.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private final View mapView;
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private boolean geodesic;

    /** Made by GoogleMap.addPolyline: the line lives in owner, and mapView redraws when it changes. */
    public Polyline(PolylineOptions options, List<Polyline> owner, View mapView) {
        this.owner = owner;
        this.mapView = mapView;
        this.points = new ArrayList<>(options.points);
        this.width = options.width;
        this.color = options.color;
        owner.add(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public void setGeodesic(boolean geodesic) {
        this.geodesic = geodesic;
    }

    public void remove() {
        owner.remove(this);
        mapView.invalidate();
    }
}
