/*
 * Applies the stored locale to the application context and keeps the AppCompat default night mode
 * in step with a stored preference, re-evaluating it at creation and on each configuration change.
 */
package com.ralsaria.pflotsh.library_a;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import androidx.preference.PreferenceManager;

public class App extends Application {
	private final String tag = "App";

	/**
	 * Configuration source for updateNightMode: the base context after attach, replaced by a
	 * context built from each new configuration.
	 */
	private Context configContext;

	// Stored setting: 0 = follow system, 1 = light, 2 = dark
	public static void applyNightMode(int darkMode) {
		switch (darkMode) {
			case 0:
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
				break;
			case 1:
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
				break;
			case 2:
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
				break;
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleHelper.applyLocale(base));
		configContext = base;
		Log.d(tag, "attachBaseContext");
	}

	public void updateNightMode() {

		Configuration conf = configContext != null ? configContext.getResources().getConfiguration() : getBaseContext().getResources().getConfiguration();
		int currentNightMode = conf.uiMode & Configuration.UI_MODE_NIGHT_MASK;
		// An unset preference reads as 0, follow system; any other value goes to applyNightMode,
		// where only 1 and 2 change anything.
		int darkMode = PreferenceManager.getDefaultSharedPreferences(this).getInt("com.ralsaria.pflotsh.darkmode", 0 );

		if(darkMode != 0) {
			applyNightMode(darkMode);
		} else {
			// With follow-system stored, the current UI mode becomes an explicit mode: undefined
			// or not-night gives light (1), night gives dark (2), other values change nothing.
			switch (currentNightMode) {
				case Configuration.UI_MODE_NIGHT_UNDEFINED:
				case Configuration.UI_MODE_NIGHT_NO:
					applyNightMode(1);
					break;
				case Configuration.UI_MODE_NIGHT_YES:
					applyNightMode(2);
					break;
			}
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		LocaleHelper.applyLocale(this);
		Log.d(tag, "onConfigurationChanged: " +newConfig.locale.getLanguage());
		// Rebuilt from newConfig so updateNightMode reads the new uiMode, not the one seen at
		// attach time.
		configContext = this.getBaseContext().createConfigurationContext(newConfig);
		updateNightMode();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		updateNightMode();
	}
}
