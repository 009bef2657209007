/*
 * Stores the list's string values as ints: persistString parses before saving, and
 * getPersistedString turns the stored int back into text.
 */
package com.ralsaria.pflotsh.library_a;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/** A ListPreference that stores its value as an int in the SharedPreferences. */
public class IntListPreference extends ListPreference {

	public IntListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value) {
		// A null value stores nothing and reports false.
		return value != null && persistInt(Integer.parseInt(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// A null default falls back to 0.
		return String.valueOf(getPersistedInt(defaultReturnValue == null ? 0 : Integer.parseInt(defaultReturnValue)));
	}
}
