// Stand-in for the Places SDK (not served here): how the autocomplete screen is shown.
package com.google.android.libraries.places.widget.model;

/**
 * Only OVERLAY, unlike the Places SDK, which also has FULLSCREEN.
 */
public enum AutocompleteActivityMode { OVERLAY }
