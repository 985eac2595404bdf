// Stand-in for the Google Play services maps BitmapDescriptorFactory (not served): makes default-pin descriptors of a hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
