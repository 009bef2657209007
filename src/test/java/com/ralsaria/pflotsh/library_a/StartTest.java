/*
 * Checks the first start of the main activity: the timeline, the layer title, the time label and
 * the overlay after a launch, then that repeated launches each open the map camera at the place
 * stored in the default preferences.
 */
package com.ralsaria.pflotsh.library_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {
	@Test
	public void startShowsTheCurrentRadarImageAndFillsTheTimeline() {
		launch(false);
		// The timeline has 31 slots, while the wait below expects a ready count of 30.
		assertEquals(31, activity.mTimeView.imagesReady.length);
		assertEquals("Radar", ((TextView) activity.findViewById(R.id.forecastTextView)).getText().toString());
		assertTrue(((TextView) activity.findViewById(R.id.timeTextView)).getText().length() > 0);
		assertNotNull(((ImageView) activity.findViewById(R.id.overlay)).getDrawable());
		waitFor(() -> readyImages() == 30);
	}

	@Test
	public void eachStartComesUpAtTheStoredPlace() {
		// commit writes the stored place synchronously, so it is in place before the first launch
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putFloat(MapsActivity.LAST_LATITUDE_PREFERENCEKEY, 46.2044f)
				.putFloat(MapsActivity.LAST_LONGITUDE_PREFERENCEKEY, 6.1432f).commit();
		for (int start = 0; start < 3; start++) {
			// On the first pass no activity exists yet and controller may be null, so there is
			// nothing to tear down.
			if (controller != null) controller.pause().stop().destroy();
			launch(false);
			LatLng target = activity.mMap.getCameraPosition().target;
			// The tolerance covers the float storage: 46.2044f widened to double differs slightly
			// from 46.2044.
			assertEquals(46.2044, target.latitude, 0.00005);
			assertEquals(6.1432, target.longitude, 0.00005);
		}
	}
}
