package com.ralsaria.pflotsh.library_a;

import android.content.Context;
import android.content.res.Configuration;

import androidx.preference.PreferenceManager;

import java.util.Locale;

/** Keeps the language the user chose and wraps contexts in it. */
public class LocaleHelper {
	static final String LANGUAGE_PREFERENCEKEY = "com.ralsaria.pflotsh.language";

	/** The context in the stored language, or the context itself when none is stored. */
	public static Context applyLocale(Context context) {
		String lang = PreferenceManager.getDefaultSharedPreferences(context).getString(LANGUAGE_PREFERENCEKEY, "");
		if (lang.isEmpty()) return context;
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration configuration = new Configuration(context.getResources().getConfiguration());
		configuration.setLocale(locale);
		return context.createConfigurationContext(configuration);
	}

	/** Stores the language and returns the context wrapped in it. */
	public static Context setLocale(Context context, String lang) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LANGUAGE_PREFERENCEKEY, lang).commit();
		return applyLocale(context);
	}
}
