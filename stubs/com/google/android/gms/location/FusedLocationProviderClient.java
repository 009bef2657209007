// Stand-in for Google Play services location (absent here): the last location comes from
// Android's LocationManager (newest of the GPS, network and fused providers).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = {
        LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER
    };

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /** Completed task; its result is null when no provider knows a location. SecurityException propagates. */
    public Task<Location> getLastLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        if (manager != null) {
            for (String provider : PROVIDERS) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        }
        return Tasks.forResult(newest);
    }
}
