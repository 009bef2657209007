// Stand-in for the Google Maps Android API (needs Google Play services, absent here): map-ready callback.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
