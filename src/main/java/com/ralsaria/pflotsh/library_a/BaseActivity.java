/*
 * Base activity that wraps its context with the stored locale before attaching and, on creation,
 * resets the title from its manifest label resource so the label resolves in that locale.
 */
package com.ralsaria.pflotsh.library_a;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity  extends AppCompatActivity {
	private static final String TAG = "BaseActivity";
	private void resetTitles() {

		try {
			ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
			int labelRes = info.labelRes;
			// Zero means no label resource, so the current title is kept.
			if (labelRes != 0) {
				setTitle(labelRes);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {

		super.attachBaseContext(LocaleHelper.applyLocale(newBase));
		Log.d(TAG, "attachBaseContext");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		resetTitles();
	}
}
