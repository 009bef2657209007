/*
 * Checks what StormView draws over the map and what its find methods and taps return for strikes,
 * storm cells, floods, measurements, model polygons and tropical storms. Each test moves the map
 * camera and then waits for mainImageComplete. Lookups compare against the data of the image at
 * index nrOfHistoryImages. A tap is a real touch on the map fragment's view at the item's
 * projected pixel, and its effect shows either as infoText and selectedLatLng on the view or as
 * the next started intent. That intent must target StormDetailActivity and carry the item
 * serialised with Gson. Settings are written to the default preferences under prefixed keys and
 * take effect through a stop and restart of the activity.
 */
package com.ralsaria.pflotsh.library_a;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class StormViewTest extends AppTestBase {
	/**
	 * P prefixes the preference keys written by settings(); X prefixes the names of the extras
	 * that the detail screens receive.
	 */
	static final String P = "com.ralsaria.pflotshstorm.", X = "com.ralsaria.pflotsh.";

	StormView view() {
		return activity.findViewById(R.id.stormView);
	}

	MapData data() {
		// Every test here reads its expected items from this image's data.
		return activity.getPflotshImageForIndex(activity.nrOfHistoryImages);
	}

	void moveTo(double lat, double lon, float zoom) {
		activity.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom));
		// Runs the work posted to the main looper so the camera move takes effect before the wait
		// for the new main image.
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> activity.mainImageComplete);
	}

	/** Zooms out over the launch place, then onto the item picked there, as a user looks for it. */
	void zoomOnto(java.util.function.Function<MapData, LatLng> pick) {
		// pick reads the data loaded for the zoom-5 view; the second move centres zoom 10 on the
		// place it returns.
		moveTo(47.366, 8.55, 5);
		LatLng p = pick.apply(data());
		moveTo(p.latitude, p.longitude, 10);
	}

	/** The place dx px right of that one on the map. */
	LatLng beside(LatLng l, int dx) {
		// Goes through screen pixels so the offset is measured in pixels at the current zoom; for
		// example, dx 8 gives the place 8 px east of l.
		Point p = activity.mMap.getProjection().toScreenLocation(l);
		return activity.mMap.getProjection().fromScreenLocation(new Point(p.x + dx, p.y));
	}

	/** Forgets the screens the app opened so far (the welcome screen at the first start). */
	void drain() {
		while (nextStarted() != null) ;
	}

	void tap(LatLng l) {
		Point p = activity.mMap.getProjection().toScreenLocation(l);
		View v = activity.mapFragment.getView();
		long t = SystemClock.uptimeMillis();
		// Drains before touching, so afterwards nextStarted yields only a screen this tap opened.
		drain();
		// A down and an up at the same pixel, 50 ms apart, form a single tap on the map.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		// Runs the click handling that the map posted, so callers can check its effect right away.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the layer in the list that the layer title opens. */
	void layer(String type) {
		drain();
		activity.findViewById(R.id.forecastWarning).performClick();
		// Feeds back the layer picker's result as RESULT_OK; the description is "layer_" plus the
		// lower-cased type, so TMP2m gives layer_tmp2m.
		shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_OK,
				new Intent().putExtra("description", "layer_" + type.toLowerCase(Locale.ROOT)).putExtra("type", type));
		waitFor(() -> activity.mainImageComplete);
	}

	/** Draws the view as the screen would and returns what was drawn. */
	String draw() {
		// The canvas shadow records draw calls as text, so callers check the names in that
		// description and the counts of rects and ovals, not pixels.
		Canvas c = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		view().draw(c);
		return shadowOf(c).getDescription() + " rects=" + shadowOf(c).getRectPaintHistoryCount() + " ovals=" + shadowOf(c).getOvalPaintHistoryCount();
	}

	/** Leaves for the settings screen with those values and comes back: the window hides while stopped. */
	void settings(Object... kv) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(activity).edit();
		// kv alternates key and value: an Integer value goes in with putInt and any other value is
		// cast to Boolean, so ("showstorms", false) writes P + "showstorms" as false; an odd
		// length throws on kv[i + 1].
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] instanceof Integer n) e.putInt(P + kv[i], n);
			else e.putBoolean(P + kv[i], (Boolean) kv[i + 1]);
		// commit is synchronous, so the values are stored before the activity is stopped and
		// restarted.
		e.commit();
		View d = activity.getWindow().getDecorView();
		controller.pause().stop();
		d.setVisibility(View.INVISIBLE);
		controller.restart().start().resume();
		d.setVisibility(View.VISIBLE);
	}

	static LatLng at(Lightning l) {
		return new LatLng(l.lat, l.lon);
	}

	static LatLng p2(Storm s) {
		return new LatLng(s.lat_p2, s.lon_p2);
	}

	static LatLng centre(Flood f) {
		// The bounds start inverted so that the first vertex sets all four; with no vertices the
		// result is (0, 0).
		double n = -90, s = 90, e = -180, w = 180;
		for (FloodPolygon p : f.polygon) {
			n = Math.max(n, p.lat); s = Math.min(s, p.lat);
			e = Math.max(e, p.lon); w = Math.min(w, p.lon);
		}
		// Midpoint of the bounding box, not the centroid; for example, vertices (46, 6) and (48,
		// 10) give (47, 8).
		return new LatLng((n + s) / 2, (e + w) / 2);
	}

	Intent detail() {
		Intent i = nextStarted();
		// Throws a NullPointerException if nothing was started, because i is dereferenced.
		assertEquals(StormDetailActivity.class.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void radarLayerDrawsAndFindsStrikesCellsAndFloods() {
		launch(false);
		moveTo(47.366, 8.55, 5);
		MapData m = data();
		StormView v = view();
		// Without at least one strike, one cell and one flood in the data, the finds below would
		// prove nothing.
		assertTrue(m.lightnings.length > 0 && m.storms.length > 0 && m.floods.length > 0);
		String drawn = draw();
		// The drawn description must name sturmpflotsch and floodtile_ and count at least one rect
		// and one oval.
		assertTrue(drawn, drawn.contains("sturmpflotsch") && drawn.contains("floodtile_") && !drawn.contains("rects=0"));
		assertFalse(drawn.contains("ovals=0"));
		// Finding at an item's own position returns that same instance: a cell at its p2 point, a
		// flood at its bounding-box centre.
		assertSame(m.storms[0], v.findStorm(p2(m.storms[0])));
		assertSame(m.floods[0], v.findFlood(centre(m.floods[0])));
		assertSame(m.lightnings[0], v.findLightning(at(m.lightnings[0])));
		// Five degrees beyond the data's south-west corner, where every find must give null.
		LatLng empty = new LatLng(m.south - 5, m.west - 5);
		assertNull(v.findStorm(empty));
		assertNull(v.findFlood(empty));
		assertNull(v.findLightning(empty));
	}

	@Test
	public void tapNearStrikeShowsItsTextAndSecondTapClears() {
		launch(false);
		zoomOnto(m -> at(m.lightnings[m.lightnings.length - 1]));
		StormView v = view();
		Lightning l = null;
		// Keeps the last strike that is still found 8 px east of itself, with no cell or flood
		// there, so the tap below can only hit that strike.
		for (Lightning c : data().lightnings) {
			LatLng near = beside(at(c), 8);
			if (v.findStorm(near) == null && v.findFlood(near) == null && v.findLightning(near) == c) l = c;
		}
		assertNotNull("no strike near the one zoomed onto", l);
		tap(beside(at(l), 8));
		// The strength class comes from the absolute current; for example, a = -45 gives 45, which
		// is at least 40 and so is lightningStrong.
		double a = Math.abs(l.a);
		int strength = a >= 100 ? R.string.lightningVeryStrong : a >= 40 ? R.string.lightningStrong
				: a >= 7 ? R.string.lightningModerate : a >= 3 ? R.string.lightningWeak : R.string.lightningVeryWeak;
		Calendar t = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// l.d is parsed at fixed offsets: year, month (minus one for Calendar) and day at 0, 4 and
		// 6, then hour, minute and second at 9, 12 and 15. The result is read as UTC and formatted
		// in the default time zone.
		t.set(Integer.parseInt(l.d.substring(0, 4)), Integer.parseInt(l.d.substring(4, 6)) - 1, Integer.parseInt(l.d.substring(6, 8)),
				Integer.parseInt(l.d.substring(9, 11)), Integer.parseInt(l.d.substring(12, 14)), Integer.parseInt(l.d.substring(15, 17)));
		String time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(t.getTime());
		// %.0f prints the signed current, so a negative strike shows its sign even though its
		// class used the absolute value.
		assertEquals(String.format("%s %s %.0fkA (%s)", time, activity.getString(strength), l.a,
				activity.getString(l.t == 1 ? R.string.lightningGround : R.string.lightningCloud)), v.infoText);
		// The selection is the strike's own position, not the tapped point 8 px away.
		assertEquals(at(l), v.selectedLatLng);
		assertNull(nextStarted());
		// A second tap, now on the strike itself, clears the text and the selection.
		tap(at(l));
		assertNull(v.infoText);
		assertNull(v.selectedLatLng);
	}

	@Test
	public void tapOnStormCellOrFloodAreaOpensItsDetails() {
		launch(false);
		// Centring between the cell's lat and lat_p2 keeps the p2 point on screen at zoom 10.
		zoomOnto(m -> new LatLng((m.storms[0].lat + m.storms[0].lat_p2) / 2, m.storms[0].lon));
		Storm s = data().storms[0];
		tap(p2(s));
		// Comparing with a fresh Gson serialisation checks that the extra holds the same field
		// values as the cell.
		assertEquals(new Gson().toJson(s), detail().getStringExtra(X + "stormDetailIntent"));
		zoomOnto(m -> centre(m.floods[0]));
		Flood f = null;
		// Only a flood whose centre finds no cell is used, so the tap cannot be taken by a cell.
		for (Flood c : data().floods)
			if (view().findStorm(centre(c)) == null && view().findFlood(centre(c)) == c) f = c;
		assertNotNull("no flood area where zoomed in", f);
		tap(centre(f));
		assertEquals(new Gson().toJson(f), detail().getStringExtra(X + "floodDetailIntent"));
		// Opening a flood's details leaves no selection on the view.
		assertNull(view().selectedLatLng);
	}

	@Test
	public void tapOnMeasurementOrAirPollutionOpensItsDetails() {
		launch(false);
		layer("observations");
		StormView v = view();
		// The cells checked below are the ones the view drew, so drawing has to come first.
		draw();
		Measurement m = null;
		// Takes the first drawn measurement.
		for (Measurement c : v.measurementCells) if (m == null) m = c;
		assertNotNull("no measurement drawn", m);
		tap(new LatLng(m.lat, m.lon));
		Intent i = detail();
		assertEquals(new Gson().toJson(m), i.getStringExtra(X + "measurementDetailIntent"));
		// 0 is the default when the extra is missing, so a match proves the data's time was passed
		// along.
		assertEquals(data().time.getTimeInMillis(), i.getLongExtra(X + "measurementDetailIntentTimeStamp", 0));
		settings("showmeasurements", false, "showairpollutionmeasurements", true);
		draw();
		AirPollutionMeasurement p = null;
		for (AirPollutionMeasurement c : v.airPollutionCells) if (p == null) p = c;
		assertNotNull("no air pollution value drawn", p);
		// With measurements hidden, the measurement found before is no longer found at its own
		// place.
		assertNull(v.findMeasurement(new LatLng(m.lat, m.lon)));
		tap(new LatLng(p.lat, p.lon));
		assertEquals(new Gson().toJson(p), detail().getStringExtra(X + "measurementAirPollutionDetailIntent"));
	}

	@Test
	public void modelLayerTapShowsValueOrTropicalStormAndSecondTapClears() {
		launch(false);
		layer("TMP2m");
		assertEquals("TMP2m", data().layerName);
		StormView v = view();
		Polygon poly = null;
		LatLng c = activity.mMap.getCameraPosition().target;
		for (Polygon q : data().polygons)
			if (q.north > c.latitude && q.south < c.latitude && q.east > c.longitude && q.west < c.longitude) poly = q;
		LatLng mid = new LatLng((poly.north + poly.south) / 2, (poly.east + poly.west) / 2);
		tap(mid);
		// A legend such as "21 °C" or "-3 °C".
		assertTrue(poly.legend, poly.legend.matches("-?\\d+ °C"));
		assertEquals(poly.legend, v.infoText);
		tap(mid);
		assertNull(v.infoText);
		// After the move, any tropical storm point within 8 degrees of latitude and 10 of
		// longitude of 22, -55 is a target.
		moveTo(22, -55, 4);
		TropicalStorm.Point pt = null;
		for (TropicalStorm s : data().tropicalStorms)
			for (TropicalStorm.Point q : s.points)
				if (Math.abs(q.lat - 22) < 8 && Math.abs(q.lon + 55) < 10) pt = q;
		assertNotNull("no tropical storm near", pt);
		tap(new LatLng(pt.lat, pt.lon));
		String expected = null;
		// The expected text is built from whichever point the view selected, which need not be the
		// tapped one when points lie close together.
		for (TropicalStorm s : data().tropicalStorms)
			for (TropicalStorm.Point q : s.points)
				if (new LatLng(q.lat, q.lon).equals(v.selectedLatLng)) {
					Calendar t = Calendar.getInstance();
					t.setTimeInMillis(q.unixtime * 1000);
					// The name is the part before the first underscore, and ws10m times 3.6 gives
					// the km/h shown; for example, 20 becomes 72 km/h. unixtime is in seconds.
					expected = String.format("%s %.0f km/h %s", s.stormname.split("_")[0], q.ws10m * 3.6, MapsActivity.formatCalendar(t));
				}
		assertNotNull("no tropical storm point selected", expected);
		assertEquals(expected, v.infoText);
		tap(new LatLng(pt.lat, pt.lon));
		assertNull(v.infoText);
	}

	@Test
	public void settingsChangeWhichStrikesCellsAndFloodsAreDrawnAndFound() {
		launch(false);
		moveTo(47.366, 8.55, 5);
		MapData m = data();
		StormView v = view();
		// Value 1 keeps only strikes with t == 1: each of them must still be found, and nothing
		// else may be.
		settings("showwhichlightings", 1);
		int ground = 0;
		for (Lightning l : m.lightnings) {
			Lightning found = v.findLightning(at(l));
			if (l.t == 1) { assertNotNull(found); ground++; }
			if (found != null) assertEquals(1, found.t);
		}
		// A drawing without rects is expected exactly when there is no ground strike, so the rects
		// counted here come from strikes.
		assertEquals(ground == 0, draw().contains("rects=0"));
		// Value 2, with storms and floods off, must leave no strike, cell or flood drawn or found.
		settings("showwhichlightings", 2, "showstorms", false, "showfloods", false);
		String drawn = draw();
		assertTrue(drawn, drawn.contains("rects=0") && drawn.contains("ovals=0"));
		assertFalse(drawn, drawn.contains("sturmpflotsch") || drawn.contains("flood"));
		for (Lightning l : m.lightnings) assertNull(v.findLightning(at(l)));
		assertNull(v.findFlood(centre(m.floods[0])));
		// Tapping where a hidden cell lies opens nothing and shows no text.
		tap(p2(m.storms[0]));
		assertNull("hidden storm cell opened its details", nextStarted());
		assertNull(v.infoText);
	}

	@Test
	public void selectionKeptAcrossLayerChangeOpensNoDetails() {
		launch(false);
		moveTo(47.366, 8.55, 5);
		// the map keeps its time across layers: radar comes back at the model's hour
		layer("TMP2m");
		layer("radar");
		// The flood is taken from radar data at the model's hour, the same time radar comes back
		// at later in this test.
		LatLng c = centre(data().floods[0]);
		layer("TMP2m");
		// The tap on the model layer leaves a selection that the next layer change must not turn
		// into a details screen.
		tap(c);
		assertNotNull(view().selectedLatLng);
		layer("radar");
		assertNotNull(view().findFlood(c));
		Intent i = nextStarted();
		// Putting the extras into the message shows what was opened.
		assertNull("details opened without a tap", i == null ? null : i.getExtras().toString());
	}
}
