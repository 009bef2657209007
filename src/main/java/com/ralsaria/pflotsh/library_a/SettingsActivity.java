/*
 * Shows the app's preference screen under an action bar with a back arrow and a title tinted in
 * the theme text colour. A shared-preference listener registered in onCreate and removed in
 * onDestroy watches the dark-mode key and tells the App instance to update its night mode whenever
 * that key changes.
 */
package com.ralsaria.pflotsh.library_a;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.app.ActionBar;

import androidx.preference.PreferenceManager;

public class SettingsActivity extends BaseActivity {

    /**
     * Uses the platform PreferenceFragment, with its screen taken from AppStyles.preferenceScreen.
     * onCreate puts it into android.R.id.content, replacing the activity's root content.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            addPreferencesFromResource(AppStyles.preferenceScreen);
        }
    }

    /**
     * Kept in a field because SharedPreferences holds listeners only weakly, and because onDestroy
     * needs the same object to unregister it.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        // The span covers the whole title text, so all of it takes the text colour.
        SpannableString spannableString = new SpannableString(getString(R.string.settingsTitle));
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.textColor)), 0, spannableString.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        bar.setTitle(spannableString);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();

        // Listen to night mode option
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only the dark-mode key triggers the night-mode update; every other key is
                // ignored.
                if (key.equals("com.ralsaria.pflotsh.darkmode")) {
                    ((App) getApplication()).updateNightMode();
                }
            }
        };

        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(preferenceListener);
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
