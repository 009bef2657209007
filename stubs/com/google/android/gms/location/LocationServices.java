// Stand-in for Google Play services location (absent here): hands out a FusedLocationProviderClient
// backed by Android's LocationManager.
package com.google.android.gms.location;

import android.app.Activity;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
