// Stand-in for the Places SDK (not served here): builds the intent for AutocompleteActivity
// and reads its result extras; it never produces a place by itself.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import java.util.List;

public final class Autocomplete {
    static final String EXTRA_STATUS = "places.status";
    static final String EXTRA_NAME = "places.name";
    static final String EXTRA_ADDRESS = "places.address";
    static final String EXTRA_LATITUDE = "places.latitude";
    static final String EXTRA_LONGITUDE = "places.longitude";

    private Autocomplete() {
    }

    public static Place getPlaceFromIntent(Intent data) {
        LatLng latLng = data.hasExtra(EXTRA_LATITUDE) && data.hasExtra(EXTRA_LONGITUDE)
                ? new LatLng(data.getDoubleExtra(EXTRA_LATITUDE, 0), data.getDoubleExtra(EXTRA_LONGITUDE, 0))
                : null;
        return new Place(data.getStringExtra(EXTRA_NAME), data.getStringExtra(EXTRA_ADDRESS), latLng);
    }

    @SuppressWarnings("deprecation")
    public static Status getStatusFromIntent(Intent data) {
        return (Status) data.getParcelableExtra(EXTRA_STATUS);
    }

    /**
     * This stub ignores the mode, fields and bounds; in the Places SDK they set the screen style,
     * the place fields returned and the search area.
     */
    public static class IntentBuilder {
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        public IntentBuilder setLocationRestriction(RectangularBounds bounds) {
            return this;
        }

        public Intent build(Context context) {
            return new Intent(context, AutocompleteActivity.class);
        }
    }
}
