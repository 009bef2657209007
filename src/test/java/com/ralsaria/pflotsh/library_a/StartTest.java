package com.ralsaria.pflotsh.library_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

public class StartTest extends AppTestBase {
	@Test
	public void startShowsTheCurrentRadarImageAndFillsTheTimeline() {
		launch(false);
		assertEquals(31, activity.mTimeView.imagesReady.length);
		assertEquals("Radar", ((TextView) activity.findViewById(R.id.forecastTextView)).getText().toString());
		assertTrue(((TextView) activity.findViewById(R.id.timeTextView)).getText().length() > 0);
		assertNotNull(((ImageView) activity.findViewById(R.id.overlay)).getDrawable());
		waitFor(() -> readyImages() == 30);
	}
}
