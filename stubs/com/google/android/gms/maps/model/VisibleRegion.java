// Stand-in for the Google Maps Android API (needs Google Play services, absent here): the visible map area.
package com.google.android.gms.maps.model;

/**
 * Holds only the bounds, unlike the Maps API's VisibleRegion, which also carries the four corner
 * points.
 */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
