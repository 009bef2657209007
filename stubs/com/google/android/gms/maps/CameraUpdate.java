// Stand-in for the Google Maps Android API (needs Google Play services, absent here): an opaque camera change.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target; // null: keep the current target
    final float zoom;    // NaN: keep the current zoom

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
