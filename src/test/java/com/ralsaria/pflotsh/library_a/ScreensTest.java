/*
 * Tests the secondary screens started from MapsActivity. Each helper takes the next started
 * intent, checks its target class with open, and builds that activity under Robolectric. Results
 * are handed back to the main activity through receiveResult. The tests cover layer choice and
 * time steps, info and about texts, subscription purchase, the welcome screen, settings and dark
 * mode, and the @lang favourite command. Most tests first drain the started intents with
 * welcomeStarted so later nextStarted calls see only their own screen.
 */
package com.ralsaria.pflotsh.library_a;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.security.Permission;
import java.util.Locale;

public class ScreensTest extends AppTestBase {
	<T extends Activity> T open(Intent i, Class<T> c) {
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	String text(Activity a) {
		return ((TextView) a.findViewById(R.id.detailText)).getText().toString();
	}

	boolean welcomeStarted() {
		// Drains every pending started intent and reports whether any of them carried the
		// "welcome" detail extra.
		boolean w = false;
		for (Intent i; (i = nextStarted()) != null; )
			w |= "welcome".equals(i.getStringExtra("com.ralsaria.pflotsh.stormDetailIntent"));
		return w;
	}

	/** Picks the layer in the layer menu and waits for its main image. */
	void chooseLayer(int group, int child, String title) {
		activity.findViewById(R.id.forecastWarning).performClick();
		Intent i = nextStarted();
		assertEquals("storm", i.getStringExtra(ParameterExpandableListViewActivity.PARAMETER_TYPES_EXTRA));
		ParameterExpandableListViewActivity menu = open(i, ParameterExpandableListViewActivity.class);
		// The expandable list is the first child of the content view. Group and child are turned
		// into a flat position because performItemClick takes the flat index.
		ExpandableListView list = (ExpandableListView) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(4, list.getExpandableListAdapter().getGroupCount());
		list.expandGroup(group);
		int pos = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(null, pos, 0);
		assertTrue(menu.isFinishing());
		// The menu's result code and intent are fed back to the main activity, which then changes
		// the layer title.
		shadowOf(activity).receiveResult(i, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		assertEquals(title, ((TextView) activity.findViewById(R.id.forecastTextView)).getText().toString());
		waitFor(() -> activity.mainImageComplete);
	}

	/** The shown image: its time is on the layer's step, and so is its neighbour's on the timeline. */
	MapData shownImage(int step) {
		// The image at nrOfHistoryImages is the one shown. Its neighbour is the one at the
		// previous index, or the next index when the shown image is the first.
		int index = activity.nrOfHistoryImages, next = index > 0 ? index - 1 : index + 1;
		MapData shown = activity.getPflotshImageForIndex(index);
		long time = shown.calendar.getTimeInMillis(), stepMillis = step * 60000L;
		assertEquals(step, shown.stepMinutes);
		assertEquals(0, time % stepMillis);
		// A neighbour one index lower must be exactly one step earlier. For example, with step 15
		// and index 6, image 5 lies 15 minutes before the shown image.
		assertEquals(time + (next - index) * stepMillis, activity.getPflotshImageForIndex(next).calendar.getTimeInMillis());
		return shown;
	}

	@Test
	public void layerMenuLoadsEachLayerAtItsOwnTimeStepAndRun() {
		launch(false);
		welcomeStarted();
		long radar = activity.latestCalendar.getTimeInMillis(), hour = 3600000L;
		chooseLayer(1, 0, "Satellite");
		long sat = shownImage(15).calendar.getTimeInMillis();
		// The satellite image is at or before the latest radar time and less than 30 minutes
		// older.
		assertTrue(sat <= radar && sat > radar - 30 * 60000L);
		assertEquals(21, activity.mTimeView.imagesReady.length);
		waitFor(() -> readyImages() == 21);
		// a model: the hour at or before the map's time, from a 12-hourly run that is out 6 h later
		chooseLayer(3, 0, "Temperature (2 m)");
		MapData model = shownImage(60);
		// The model image is the satellite time rounded down to the full hour.
		assertEquals(sat / hour * hour, model.calendar.getTimeInMillis());
		long run = model.buildTime.getTimeInMillis();
		assertEquals(0, run % (12 * hour));
		// The run must be at most 6 h before the model time and less than 18 h before it. For
		// example, at 14:00 only runs after 20:00 the previous day and up to 08:00 qualify, and
		// the only 12-hour multiple in that range is 00:00.
		assertTrue(run <= model.calendar.getTimeInMillis() - 6 * hour && run > model.calendar.getTimeInMillis() - 18 * hour);
		activity.findViewById(R.id.infoButton).performClick();
		StormDetailActivity info = open(nextStarted(), StormDetailActivity.class);
		assertEquals(MapData.formatTime(model.buildTime) + " TMP2m", ((TextView) info.findViewById(R.id.detailTitle)).getText().toString());
		chooseLayer(0, 0, "Radar");
		// Switching back to radar keeps the model's time, which lies on the 5-minute step.
		assertEquals(model.calendar.getTimeInMillis(), shownImage(5).calendar.getTimeInMillis());
	}

	@Test
	public void infoAndAboutShowTheLayerExplanationAndTheVersion() {
		launch(false);
		welcomeStarted();
		activity.findViewById(R.id.infoButton).performClick();
		assertEquals(activity.getString(R.string.info_radar), text(open(nextStarted(), StormDetailActivity.class)));
		chooseInDrawer(R.string.about);
		assertTrue(text(open(nextStarted(), StormDetailActivity.class)).endsWith("Version 1.0"));
	}

	@Test
	public void aboInfoShowsThePriceAndPurchaseStartsTheBillingFlow() {
		launch(false);
		welcomeStarted();
		// The price is a static field filled in asynchronously, so the test waits for it before
		// opening the subscription screen.
		waitFor(() -> MapsActivity.price.equals("CHF 12.00"));
		chooseInDrawer(R.string.buttonlabel_aboinfo);
		Intent i = nextStarted();
		StormDetailActivity abo = open(i, StormDetailActivity.class);
		assertTrue(text(abo).endsWith("CHF 12.00"));
		View buy = abo.findViewById(R.id.purchaseButton);
		assertEquals(View.VISIBLE, buy.getVisibility());
		buy.performClick();
		// The purchase screen's result code is passed back without an intent, and the billing flow
		// then logs a cancellation.
		shadowOf(activity).receiveResult(i, shadowOf(abo).getResultCode(), null);
		waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("User cancelled purchase")));
		assertFalse(MapsActivity.getPurchasedState());
	}

	@Test
	public void welcomeShowsOnlyOnTheVeryFirstStart() {
		launch(false);
		assertTrue(welcomeStarted());
		// Destroying and launching again within the same test is a second start; the welcome
		// screen must not appear on it.
		controller.pause().stop().destroy();
		launch(false);
		assertFalse(welcomeStarted());
	}

	@Test
	public void mapFollowsTheSettingsAndDarkMode() {
		launch(false);
		welcomeStarted();
		chooseInDrawer(R.string.mapoptions);
		SettingsActivity s = open(nextStarted(), SettingsActivity.class);
		// The preference changes are made while the main activity is paused. The dark mode value
		// takes effect at once, and the other values are checked only after resume.
		controller.pause();
		assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
		PreferenceFragment f = (PreferenceFragment) s.getFragmentManager().findFragmentById(android.R.id.content);
		((CheckBoxPreference) f.findPreference(MapsActivity.UNIT_TYPE_PREFERENCEKEY)).setChecked(true);
		for (String key : new String[]{MapsActivity.WIND_PREFERENCEKEY, MapsActivity.LOAD_MODE_PREFERENCEKEY, "com.ralsaria.pflotsh.darkmode"}) {
			((ListPreference) f.findPreference(key)).setValue("2");
		}
		assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
		controller.resume();
		assertFalse(Utils.metricUnits);
		assertEquals(2, Utils.windMode);
		assertEquals(2, activity.loadmode);
	}

	/** Adds a favorite with that name: a @lang command stores the language and ends the process. */
	void langCommand(String name) {
		activity.findViewById(R.id.favoriteButton).performClick();
		FavoritesActivity f = open(nextStarted(), FavoritesActivity.class);
		f.findViewById(R.id.addButton).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.nameInput)).setText(name);
		// @lang ends the process with System.exit(0): stop that exit here
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {}
			public void checkPermission(Permission p, Object c) {}
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			fail("the process did not end");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// The security manager is removed even when the assertion fails, so later code can
			// exit normally.
			System.setSecurityManager(null);
		}
		// After the command, the favourites screen has started another FavoritesActivity.
		assertEquals(FavoritesActivity.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
	}

	/** Starts the app again and opens the Find screen from the drawer. */
	SearchActivity restartAndFind() {
		controller.pause().stop().destroy();
		launch(false);
		while (nextStarted() != null) ;
		chooseInDrawer(R.string.find);
		return open(nextStarted(), SearchActivity.class);
	}

	@Test
	public void langCommandSwitchesTheWholeAppAfterTheRestart() {
		launch(false);
		welcomeStarted();
		Locale locale = Locale.getDefault();
		try {
			langCommand("@lang:DE");
			assertEquals("de", PreferenceManager.getDefaultSharedPreferences(activity).getString(LocaleHelper.LANGUAGE_PREFERENCEKEY, ""));
			SearchActivity s = restartAndFind();
			assertEquals("Ort suchen", s.getTitle().toString());
			s.searchView.setQuery("gen", false);
			// With German active, place names are shown in German, so "gen" first finds "Genf".
			assertEquals("Genf", SearchTest.rows(s, R.id.placeName).get(0));
			langCommand("@lang:en");
			// (the new process loads the screen's label anew; here the package manager keeps it)
			s = restartAndFind();
			s.searchView.setQuery("gen", false);
			assertEquals("Geneva", SearchTest.rows(s, R.id.placeName).get(0));
		} finally {
			// The JVM default locale is restored so the language switch cannot affect later tests.
			Locale.setDefault(locale);
		}
	}
}
