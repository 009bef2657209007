package com.ralsaria.pflotsh.library_a;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.preference.PreferenceManager;

import java.util.Locale;

/** Keeps the language the user chose and applies it to the app. */
public class LocaleHelper {
	static final String LANGUAGE_PREFERENCEKEY = "com.ralsaria.pflotsh.language";

	/** Puts the context's resources, and with them the app's, in the stored language, if one is stored. */
	public static Context applyLocale(Context context) {
		String lang = PreferenceManager.getDefaultSharedPreferences(context).getString(LANGUAGE_PREFERENCEKEY, "");
		// An empty value means no stored choice, and the system language stays.
		if (lang.isEmpty()) return context;
		Locale locale = new Locale(lang);
		// This also changes the JVM default locale, which Locale.getDefault() formatting uses.
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		Configuration configuration = resources.getConfiguration();
		configuration.setLocale(locale);
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		return context;
	}

	/** Stores the language and applies it. */
	public static Context setLocale(Context context, String lang) {
		// commit writes before it returns. Storing "" records no choice and leaves the current
		// locale as it is.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LANGUAGE_PREFERENCEKEY, lang).commit();
		return applyLocale(context);
	}
}
