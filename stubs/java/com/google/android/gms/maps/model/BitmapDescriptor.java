// Stand-in for the Google Play services maps BitmapDescriptor (not served): the look of a marker, here the hue of the default pin.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
