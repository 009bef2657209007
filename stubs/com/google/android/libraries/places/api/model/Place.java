// Stand-in for the Places SDK (not served here): a place as read back from a result intent.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class Place {
    /**
     * Only two fields, unlike the Places SDK's Place.Field, which has many more.
     */
    public enum Field { LOCATION, DISPLAY_NAME }

    private final String name;
    private final String address;
    private final LatLng latLng;

    public Place(String name, String address, LatLng latLng) {
        this.name = name;
        this.address = address;
        this.latLng = latLng;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    @Override
    public String toString() {
        return "Place{name=" + name + ", address=" + address
                + (latLng == null ? "" : ", latLng=" + latLng.latitude + "," + latLng.longitude) + "}";
    }
}
