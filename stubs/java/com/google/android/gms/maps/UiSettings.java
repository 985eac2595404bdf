// Stand-in for the Google Play services maps UiSettings (not served): whether the stand-in map shows its my-location button.
package com.google.android.gms.maps;

public final class UiSettings {
    private final MapView mapView;
    boolean myLocationButtonEnabled = true;

    UiSettings(MapView mapView) {
        this.mapView = mapView;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        mapView.invalidate();
    }
}
