// Stand-in for the Places SDK (not served here): only remembers that it was initialized.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private static boolean initialized;

    private Places() {
    }

    /**
     * The context and key are ignored, unlike the Places SDK, which uses the key for its requests.
     */
    public static synchronized void initialize(Context context, String apiKey) {
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
