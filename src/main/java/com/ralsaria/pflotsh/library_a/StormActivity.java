package com.ralsaria.pflotsh.library_a;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * The launcher of Pflotsh Storm: the map with the Storm layer menu, 18 past and 12 future images.
 * Links that arrive while it runs replace its intent, so that handleIntent reads them on resume.
 */
public class StormActivity extends MapsActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both are set before super.onCreate, so they are in place while it runs.
		setMenu("storm");
		setNrOfFutureAndHistoryImages(18, 12);
		try {
			setVersionName(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package info is only logged, and the version name is then not set.
			Log.e(TAG, "No package info: " + e);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without this, getIntent would keep returning the launch intent instead of the newest
		// link.
		setIntent(intent);
	}
}
