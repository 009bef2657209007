/*
 * Tests how MapsActivity handles VIEW intents with its own scheme: storm layer links, forecast
 * links that start SummaryActivity, and radar links carrying a time and position. A link arrives
 * either as the launch intent or, through open, as a new intent delivered to the running activity.
 * The remaining test checks that the support drawer item starts a browser intent.
 */
package com.ralsaria.pflotsh.library_a;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.ralsaria.pflotsh.library_a.summary.SummaryActivity;

import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

public class LinkTest extends AppTestBase {
	/**
	 * Pauses, delivers the intent and resumes. This follows the lifecycle of a link reaching an
	 * activity that is already running, unlike the launch intent used in the other tests.
	 */
	void open(String link) {
		controller.pause();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		controller.resume();
	}

	StormView stormView() {
		return activity.findViewById(R.id.stormView);
	}

	String layerTitle() {
		return ((TextView) activity.findViewById(R.id.forecastTextView)).getText().toString();
	}

	@Test
	public void layerLinkLoadsThatLayer() {
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("pflotsh://pflotsh/storm/TMP2m")), false, true);
		// The TMP2m layer is expected to provide 25 timeline images before the title is read.
		waitFor(() -> activity.mainImageComplete && activity.mTimeView.imagesReady.length == 25);
		assertEquals("Temperature (2 m)", layerTitle());
	}

	@Test
	public void supportItemOpensTheSupportPage() {
		launch(false);
		chooseInDrawer(R.string.support);
		Intent page = nextStarted();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(Uri.parse("https://radarapp.example/en/support.html"), page.getData());
	}

	@Test
	public void forecastLinkOpensTheSummaryForTheDefaultPlace() {
		// The forecast link is sent twice, once at launch and once to the running activity, and
		// both paths must start SummaryActivity.
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("pflotsh://forecast")), false, true);
		Intent summary = nextStarted();
		assertEquals(SummaryActivity.class.getName(), summary.getComponent().getClassName());
		open("pflotsh://forecast");
		summary = nextStarted();
		assertEquals(SummaryActivity.class.getName(), summary.getComponent().getClassName());
		// With no place set in the test, the summary receives these fixed default coordinates.
		assertEquals(47.366, summary.getDoubleExtra("latitude", 0), 1e-6);
		assertEquals(8.55, summary.getDoubleExtra("longitude", 0), 1e-6);
	}

	@Test
	public void timeAndPositionLinkMovesMapAndTimeABadTimeKeepsTheTime() {
		launch(false);
		open("pflotsh://radar/2026-12-01T10:00:00Z/46.5/7.5");
		waitFor(() -> stormView().crosshairLatLng != null && activity.mainImageComplete);
		Calendar expected = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		expected.clear();
		expected.set(2026, Calendar.DECEMBER, 1, 10, 0);
		assertEquals(expected.getTimeInMillis(), activity.calendar.getTimeInMillis());
		assertEquals(new LatLng(46.5, 7.5), activity.mMap.getCameraPosition().target);

		// Clearing the crosshair lets the following waitFor detect when the second link has been
		// handled.
		stormView().crosshairLatLng = null;
		open("pflotsh://radar/not-a-time/47.5/9.5");
		waitFor(() -> stormView().crosshairLatLng != null && activity.mainImageComplete);
		// The unparsable time leaves the calendar at the first link's December time, while the
		// position from the same link is still applied.
		assertEquals(expected.getTimeInMillis(), activity.calendar.getTimeInMillis());
		assertEquals(new LatLng(47.5, 9.5), activity.mMap.getCameraPosition().target);
	}
}
