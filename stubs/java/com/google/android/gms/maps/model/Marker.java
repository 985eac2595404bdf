// Stand-in for the Google Play services maps Marker (not served): a marker on a stand-in map, with its info-window state.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private final View mapView;
    private final LatLng position;
    private final String title;
    private final float hue;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker: the marker lives in owner, and mapView redraws when it changes. */
    public Marker(MarkerOptions options, List<Marker> owner, View mapView) {
        if (options.position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.owner = owner;
        this.mapView = mapView;
        this.position = options.position;
        this.title = options.title;
        this.hue = options.icon != null ? options.icon.hue : 0f;
        owner.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    /** The hue of the default pin this marker is drawn with (read by the stand-in MapView). */
    public float getHue() {
        return hue;
    }

    public void remove() {
        owner.remove(this);
        infoWindowShown = false;
        changed();
    }

    /** One info window at a time, as on the real map; a removed marker shows none. */
    public void showInfoWindow() {
        for (Marker m : owner) {
            m.infoWindowShown = false;
        }
        infoWindowShown = owner.contains(this);
        changed();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        changed();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    private void changed() {
        mapView.requestLayout();
        mapView.invalidate();
    }
}
