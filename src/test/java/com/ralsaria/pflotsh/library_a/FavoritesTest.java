/*
 * Checks the favorites screen against the app launched by AppTestBase, with no location
 * permission. The screen is opened from the star button or the drawer, and favorites are stored as
 * a Gson array in default SharedPreferences under KEY. Starting from five seeded entries, the
 * tests cover adding, refusing an empty name, deleting with confirmation, picking an entry that
 * moves the map, and names starting with "@" that change settings. Each favorites activity is
 * built by hand from the intent the map started, and its result is passed back by hand.
 */
package com.ralsaria.pflotsh.library_a;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FavoritesTest extends AppTestBase {
	/**
	 * The preference that holds the JSON array of favorites.
	 */
	static final String KEY = "com.ralsaria.pflotshstorm.favorites";
	Intent started;
	FavoritesActivity favorites;

	void openFromStar() {
		launch(false);
		while (nextStarted() != null) ;
		activity.findViewById(R.id.favoriteButton).performClick();
		started = nextStarted();
		assertEquals(FavoritesActivity.class.getName(), started.getComponent().getClassName());
		favorites = Robolectric.buildActivity(FavoritesActivity.class, started).setup().get();
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(activity);
	}

	Favorite[] stored() {
		return new Gson().fromJson(prefs().getString(KEY, ""), Favorite[].class);
	}

	/** Adds a favorite of that kind (radio button) with that name; returns the dialog. */
	Dialog add(int kind, String name) {
		favorites.findViewById(R.id.addButton).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(kind).performClick();
		((EditText) d.findViewById(R.id.nameInput)).setText(name);
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return d;
	}

	void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Runs the work the dialog's button posted to the main looper before anything is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void favoritesOpenFromDrawerAndStarWithTheSeededEvents() {
		openFromStar();
		chooseInDrawer(R.string.show_favorites);
		assertEquals(FavoritesActivity.class.getName(), nextStarted().getComponent().getClassName());
		ListAdapter list = favorites.listView.getAdapter();
		// Five seeded entries; the third is "Thun 2017".
		assertEquals(5, list.getCount());
		TextView name = list.getView(2, null, favorites.listView).findViewById(R.id.favoriteName);
		assertEquals("Thun 2017", name.getText().toString());
		assertEquals(5, stored().length);
	}

	@Test
	public void addingCopiesTheChosenPartsOfTheViewAndRefusesAnEmptyName() {
		openFromStar();
		// An empty name leaves the dialog open and stores nothing.
		assertTrue(add(R.id.placeOption, "").isShowing());
		add(R.id.defaultOption, "all");
		add(R.id.placeOption, "place");
		Dialog d = add(R.id.layerOption, "layer");
		assertFalse(d.isShowing());
		Favorite[] f = stored();
		// Five seeded plus three added, at indexes 5, 6 and 7 in the order added. The default
		// option copies position, zoom, time and layer. The place option keeps position and zoom
		// but no time or layer. The layer option keeps only the layer, with every number 0.
		assertEquals(8, f.length);
		assertEquals(8, favorites.listView.getAdapter().getCount());
		LatLng at = activity.mMap.getCameraPosition().target;
		long time = activity.calendar.getTimeInMillis();
		assertEquals("all", f[5].name);
		assertEquals(at.latitude, f[5].latitude, 1e-9);
		assertEquals(at.longitude, f[6].longitude, 1e-9);
		assertEquals(activity.mMap.getCameraPosition().zoom, f[6].zoom, 0);
		assertEquals(time, f[5].timestamp);
		assertEquals(0, f[6].timestamp);
		assertEquals("radar", f[5].imageType);
		assertNull(f[6].imageType);
		assertEquals("radar", f[7].imageType);
		assertEquals(0, f[7].latitude + f[7].longitude + f[7].zoom + f[7].timestamp, 0);
		assertEquals(time, started.getLongExtra("timestamp", 0));
	}

	@Test
	public void deletingAsksFirst() {
		openFromStar();
		favorites.listView.getAdapter().getView(0, null, favorites.listView).findViewById(R.id.deleteButton).performClick();
		// Cancelling leaves the store unchanged. Confirming then removes the first entry, so the
		// former second, "Simbach 2016", moves to the front.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(5, stored().length);
		favorites.listView.getAdapter().getView(0, null, favorites.listView).findViewById(R.id.deleteButton).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(4, favorites.listView.getAdapter().getCount());
		assertEquals("Simbach 2016", stored()[0].name);
	}

	@Test
	public void pickingOneMovesMapTimeAndLayerThere() {
		launch(false);
		// commit writes at once, so the favorites activity built below reads this single entry
		// instead of the seeds.
		prefs().edit().putString(KEY, "[{\"name\":\"Clouds\",\"latitude\":46.817,\"longitude\":7.595,\"zoom\":8,\"timestamp\":1496242800000,\"imageType\":\"sat\"}]").commit();
		while (nextStarted() != null) ;
		chooseInDrawer(R.string.show_favorites);
		started = nextStarted();
		assertEquals(FavoritesActivity.class.getName(), started.getComponent().getClassName());
		favorites = Robolectric.buildActivity(FavoritesActivity.class, started).setup().get();
		favorites.listView.performItemClick(null, 0, 0);
		assertTrue(favorites.isFinishing());
		// The favorites activity was built on its own, so its result is handed to the map by hand.
		shadowOf(activity).receiveResult(started, shadowOf(favorites).getResultCode(), shadowOf(favorites).getResultIntent());
		// Waits for an image at the picked time before the map's position, time and layer are
		// checked.
		waitFor(() -> readyImages() > 0);
		assertEquals(46.817, activity.mMap.getCameraPosition().target.latitude, 1e-6);
		assertEquals(8, activity.mMap.getCameraPosition().zoom, 0);
		assertEquals(1496242800000L, activity.calendar.getTimeInMillis());
		assertEquals(MapsActivity.formatCalendar(activity.calendar), ((TextView) activity.findViewById(R.id.timeTextView)).getText().toString());
		assertEquals("Satellite", ((TextView) activity.findViewById(R.id.forecastTextView)).getText().toString());
	}

	@Test
	public void hiddenCommandsFlipTheirSettings() {
		openFromStar();
		// Names starting with "@" run a command instead of adding an entry. showlayerinfo sets its
		// preference, shows a toast and leaves the dialog open. suppressforecast closes the
		// favorites screen without storing anything.
		Dialog d = add(R.id.defaultOption, "@showlayerinfo");
		assertTrue(d.isShowing());
		assertTrue(prefs().getBoolean(MapsActivity.SHOW_LAYERINFO_PREFERENCEKEY, false));
		assertEquals("Show layerinfo", ShadowToast.getTextOfLatestToast());
		press(AlertDialog.BUTTON_NEGATIVE);
		add(R.id.defaultOption, "@suppressforecast");
		assertTrue(favorites.isFinishing());
		assertEquals(5, stored().length);
		// Pause and resume make the map read the changed setting again.
		controller.pause().resume();
		assertFalse(activity.showForecast);
	}
}
