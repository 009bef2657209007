// Stand-in for the Places SDK (not served here): Google's place service cannot be reached,
// so this activity always finishes with RESULT_ERROR and a network-error Status.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.google.android.gms.common.api.Status;

public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Status status = new Status(7, "The place service is not available here");
        setResult(RESULT_ERROR, new Intent().putExtra(Autocomplete.EXTRA_STATUS, status));
        finish();
    }
}
