/*
 * Tests the place search screen. openSearch launches MapsActivity once, records the intent that
 * the Find drawer item starts, and builds a fresh SearchActivity from that same intent on every
 * call. The history saved by earlier picks is therefore visible in later instances. pick types a
 * query and clicks a row, which must finish the activity, and rows reads the texts of the shown
 * rows.
 */
package com.ralsaria.pflotsh.library_a;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchTest extends AppTestBase {
	/**
	 * Caches the search intent, so launch and the drawer run only on the first openSearch call of
	 * a test.
	 */
	Intent started;

	SearchActivity openSearch() {
		if (started == null) {
			launch(false);
			while (nextStarted() != null) ;
			chooseInDrawer(R.string.find);
			started = nextStarted();
			assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());
		}
		return Robolectric.buildActivity(SearchActivity.class, started).setup().get();
	}

	/** Types the text and picks the row. */
	SearchActivity pick(String text, int row) {
		SearchActivity s = openSearch();
		s.searchView.setQuery(text, false);
		s.listView.performItemClick(null, row, 0);
		assertTrue(s.isFinishing());
		return s;
	}

	/** The texts of the shown rows (id 0: the row itself). */
	static List<String> rows(SearchActivity s, int id) {
		List<String> r = new ArrayList<>();
		ListAdapter a = s.listView.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			View v = a.getView(i, null, s.listView);
			// Id 0 reads the row view itself as the text, used for history rows. Texts are trimmed
			// before they are compared.
			r.add(((TextView) (id == 0 ? v : v.findViewById(id))).getText().toString().trim());
		}
		return r;
	}

	@Test
	public void findsPlacesByAnyNameFromThreeLettersOrderedByPopulation() {
		SearchActivity s = openSearch();
		s.searchView.setQuery("bu", false);
		// Two letters are too short for a search, so no cursor-backed result list is shown.
		assertFalse(s.listView.getAdapter() instanceof CursorAdapter);
		s.searchView.setQuery("burg", false);
		// Matches are ordered by population and can come from any name of a place, so results
		// without "burg" in the shown name also appear.
		assertEquals(Arrays.asList("Augsburg", "Freiburg im Breisgau", "Salzburg", "Maribor", "Neuchâtel", "Fribourg", "Kranj"), rows(s, R.id.placeName));
		assertEquals("Bayern, Deutschland", rows(s, R.id.placeRegion).get(0));
		s.searchView.setQuery("Munich", false);
		assertEquals(Arrays.asList("Munich"), rows(s, R.id.placeName));
	}

	@Test
	public void pickingMovesTheMapAndKeepsTheLast15PlacesNewestFirst() {
		String[] places = {"Basel", "Lausanne", "Bern", "Winterthur", "Luzern", "Lugano", "Thun", "Chur", "Zug", "Davos", "Zermatt", "Vaduz", "Ulm", "Graz", "Linz", "Como"};
		// Sixteen places are picked, one more than the history holds, so the oldest, Basel, is
		// dropped.
		for (String p : places) pick(p, 0);
		// Picking Zug again moves it to the front instead of adding a second entry, which is why
		// Lausanne ends up last.
		SearchActivity s = pick("Zug", 0);
		shadowOf(activity).receiveResult(started, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		LatLng zug = new LatLng(47.1662, 8.5155);
		assertEquals(zug, activity.mMap.getCameraPosition().target);
		assertEquals(zug, ((StormView) activity.findViewById(R.id.stormView)).crosshairLatLng);
		s = openSearch();
		// "Zu" is shorter than three letters, so the list shows the saved history rather than
		// search matches.
		s.searchView.setQuery("Zu", false);
		List<String> history = rows(s, 0);
		assertEquals(15, history.size());
		assertEquals(Arrays.asList("Zug", "Como", "Linz"), history.subList(0, 3));
		assertFalse(history.contains("Basel"));
		assertEquals("Lausanne", history.get(14));
	}

	@Test
	public void clearButtonEmptiesTheHistory() {
		pick("Bern", 0);
		SearchActivity s = openSearch();
		assertEquals(Arrays.asList("Bern"), rows(s, 0));
		// The search view's close button clears the history: the adapter is removed, and a new
		// instance shows no rows.
		s.searchView.findViewById(androidx.appcompat.R.id.search_close_btn).performClick();
		assertNull(s.listView.getAdapter());
		assertEquals(0, rows(openSearch(), 0).size());
	}
}
