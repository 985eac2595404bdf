// Stand-in for the Google Play services maps CameraUpdate (not served): a camera change that GoogleMap applies to its camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    /** The camera position this update leads to on the given map. */
    abstract CameraPosition apply(GoogleMap map);
}
