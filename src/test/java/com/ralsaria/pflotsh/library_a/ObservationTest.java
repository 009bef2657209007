/*
 * Tests the observation reporting and the sun-hour arithmetic. placeAt puts a simulated GPS fix at
 * latitude 10 with a chosen local solar hour. The sheet helpers wait for the BottomSheetDialog and
 * read or click its rows: openSheet passes the first-use explanation, and send confirms the report
 * dialog. The reports recorded by the stub RadarServer show what reached the server. The last test
 * checks Utils.getSunHour against fixed dates and places.
 */
package com.ralsaria.pflotsh.library_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.ralsaria.pflotsh.library_a.summary.SummaryUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stubserver.RadarServer;

public class ObservationTest extends AppTestBase {
	/** A place at latitude 10 whose local solar time is that hour now. */
	static Location placeAt(double localHour) {
		// UTC hour of day, including fractions, taken from the epoch milliseconds.
		double utc = System.currentTimeMillis() / 3600000.0 % 24;
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(10);
		// Each hour of difference is 15 degrees of longitude, and the result is wrapped into
		// -180..180. For example, localHour 0 at 20.0 UTC gives -300, then (-300 + 540) % 360 -
		// 180 = 60. The +540 is needed because Java's % keeps the sign of a negative operand.
		location.setLongitude(((localHour - utc) * 15 % 360 + 540) % 360 - 180);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		return location;
	}

	/** The rows of the open sheet: each row's icon resource. */
	static List<Integer> icons(ListView list) {
		List<Integer> icons = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A new row view is built for every position. The icon is identified by the resource
			// id its drawable was created from.
			ImageView icon = list.getAdapter().getView(i, null, list).findViewById(R.id.observationIcon);
			icons.add(shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		return icons;
	}

	static ListView sheet() {
		// Waits until the latest dialog is a BottomSheetDialog that is showing. After a pick, the
		// next sheet replaces the previous one, so this is called again for each level.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog().findViewById(R.id.observationList);
	}

	static void pick(ListView list, int position) {
		// Builds a fresh row view for the click, because the sheet's list is not laid out in the
		// test.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
	}

	/** Opens the reporting from the drawer; the first use explains it, OK leads on to the sheet. */
	ListView openSheet() {
		chooseInDrawer(R.string.report_observation);
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.observation_explanation), ((TextView) info.findViewById(android.R.id.message)).getText().toString());
		info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return sheet();
	}

	void send() {
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// Checks the confirmation dialog by its button label before pressing send.
		assertEquals(activity.getString(R.string.sendreport), ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void reportIsSentWithPlaceAndUdid() {
		Location place = placeAt(12);
		launch(true);
		ListView list = openSheet();
		// The top level holds seven observation kinds. Picking position 1 (obs_c) opens a
		// sub-sheet of four variants, and position 3 there is obs_cf, so the report code is "cf".
		assertEquals(List.of(R.drawable.obs_c0, R.drawable.obs_c, R.drawable.obs_p, R.drawable.obs_g, R.drawable.obs_t, R.drawable.obs_h, R.drawable.obs_f), icons(list));
		pick(list, 1);
		list = sheet();
		assertEquals(List.of(R.drawable.obs_c1, R.drawable.obs_c2, R.drawable.obs_c3, R.drawable.obs_cf), icons(list));
		int before = server.reports().size();
		pick(list, 3);
		send();
		waitFor(() -> server.reports().size() > before);
		RadarServer.Report report = server.reports().get(before);
		assertEquals("cf", report.code());
		assertEquals(place.getLatitude(), report.lat(), 1e-5);
		assertEquals(place.getLongitude(), report.lon(), 1e-5);
		assertEquals(PreferenceManager.getDefaultSharedPreferences(activity).getString(MapsActivity.UDID_PREFERENCEKEY, null), report.udid());
		// Exactly one report must have been added: no duplicate send.
		assertEquals(before + 1, server.reports().size());

		activity.findViewById(R.id.forecastWarning).performClick();
		// The result is fed back as if the layer menu had returned the observations layer.
		shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_OK,
				new Intent().putExtra("description", "layer_observations").putExtra("type", "observations"));
		// Waits until at least a second has passed since the report's time before the long click.
		waitFor(() -> activity.mainImageComplete && System.currentTimeMillis() > report.timeMillis() + 1000);
		activity.findViewById(R.id.timeTextView).performLongClick();
		waitFor(() -> activity.mainImageComplete && activity.getPflotshImageForIndex(activity.nrOfHistoryImages).hasObservations);
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		activity.findViewById(R.id.stormView).draw(canvas);
		// The shadow canvas records drawing calls as text, so the stored report's icon name must
		// appear in it.
		assertTrue(shadowOf(canvas).getDescription().contains("obs_cf"));
	}

	@Test
	public void withoutLocationNothingIsSentAndNightIconsFollowTheMap() {
		// Local midnight at latitude 10. The same longitude is stored as the last map position, so
		// the night icon variants are expected.
		double lon = placeAt(0).getLongitude();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putFloat(MapsActivity.LAST_LATITUDE_PREFERENCEKEY, 10).putFloat(MapsActivity.LAST_LONGITUDE_PREFERENCEKEY, (float) lon).commit();
		launch(false);
		chooseInDrawer(R.string.report_observation);
		Dialog info = ShadowDialog.getLatestDialog();
		// Dismissing the explanation with back closes it, and a second choice from the drawer then
		// leads straight to the sheet.
		info.onBackPressed();
		assertFalse(info.isShowing());
		chooseInDrawer(R.string.report_observation);
		ListView list = sheet();
		assertEquals(R.drawable.obs_c0n, (int) icons(list).get(0));
		pick(list, 1);
		list = sheet();
		assertEquals(R.drawable.obs_c1n, (int) icons(list).get(0));
		int before = server.reports().size();
		pick(list, 1);
		send();
		chooseInDrawer(R.string.refresh);
		waitFor(() -> activity.mainImageComplete);
		// Launched with false rather than true, the chosen report never reaches the server, even
		// after a refresh.
		assertEquals(before, server.reports().size());
	}

	static boolean day(String utc, double lat, double lon) {
		Calendar time = SummaryUtils.getCalendarFromISOTimeStamp(utc);
		double hour = time.get(Calendar.HOUR_OF_DAY) + time.get(Calendar.MINUTE) / 60.0;
		// A time counts as day when its hour, with minutes as a fraction, lies between sunrise and
		// sunset inclusive. With polar night, sunrise 24 and sunset 0 make this always false.
		return Utils.getSunHour(time, lat, lon, true) <= hour && hour <= Utils.getSunHour(time, lat, lon, false);
	}

	@Test
	public void sunHoursOfKnownPlaces() {
		Calendar midsummer = SummaryUtils.getCalendarFromISOTimeStamp("2024-06-21T12:00:00");
		assertEquals(3.48, Utils.getSunHour(midsummer, 47.377, 8.542, true), 0.05);
		assertEquals(19.43, Utils.getSunHour(midsummer, 47.377, 8.542, false), 0.05);
		// During midnight sun getSunHour returns 0 for sunrise and 24 for sunset, and midwinter
		// gives the reverse.
		assertEquals(0, Utils.getSunHour(midsummer, 69.65, 18.96, true), 0);
		assertEquals(24, Utils.getSunHour(midsummer, 69.65, 18.96, false), 0);
		Calendar midwinter = SummaryUtils.getCalendarFromISOTimeStamp("2024-12-21T12:00:00");
		assertEquals(24, Utils.getSunHour(midwinter, 69.65, 18.96, true), 0);
		assertEquals(0, Utils.getSunHour(midwinter, 69.65, 18.96, false), 0);
		// Local days that straddle UTC midnight: Auckland at 09:00 and 01:00, Los Angeles at 19:00 and 21:00
		assertTrue(day("2024-12-20T20:00:00", -36.85, 174.76));
		assertFalse(day("2024-12-20T12:00:00", -36.85, 174.76));
		assertTrue(day("2024-06-21T02:00:00", 34.05, -118.24));
		assertFalse(day("2024-06-21T04:00:00", 34.05, -118.24));
	}
}
