package com.ralsaria.pflotsh.library_a;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.RadarServer;

/** Starts the stub radar server and the app from its launcher, as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static RadarServer server;
	static Path messages;
	ActivityController<StormActivity> controller;
	StormActivity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		messages = Files.createTempDirectory("messages");
		server = new RadarServer(messages).start();
		// Set before any request, so resolve sends every server address to the stub.
		System.setProperty(ServerRequests.SERVER_PROPERTY, server.baseUrl());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void resetState() {
		// Static fields keep their values from one test to the next, so each test resets them.
		MapsActivity.purchased = false;
		MapsActivity.price = "";
		Utils.lastRequest = "";
		BillingClient.clearTestPurchases();
		server.setFailing(false);
	}

	@After
	public void stopDownloads() {
		// Drops the singleton too, so the next test gets fresh threads and no late answers from
		// this one.
		ServerRequests.getInstance().shutdown();
	}

	/** Launches the app, answers the location request and waits for the first radar image. */
	StormActivity launch(boolean grantLocation) {
		return launch(new Intent(Intent.ACTION_MAIN), grantLocation, true);
	}

	StormActivity launch(Intent intent, boolean grantLocation, boolean waitForImage) {
		intent.setClassName("com.ralsaria.pflotsh.library_a", StormActivity.class.getName());
		controller = Robolectric.buildActivity(StormActivity.class, intent).setup();
		activity = controller.get();
		// The permission can only be answered after the activity has asked for it.
		waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
		String permission = Manifest.permission.ACCESS_FINE_LOCATION;
		if (grantLocation) shadowOf(activity.getApplication()).grantPermissions(permission);
		// Delivers the answer the system would give, with request code 303.
		activity.onRequestPermissionsResult(303, new String[]{permission},
				new int[]{grantLocation ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
		if (waitForImage) waitFor(() -> activity.mainImageComplete);
		return activity;
	}

	/** Runs the main looper, in step with real time, until the condition holds (20 s at most). */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("condition not reached in time");
			// idleFor advances the looper clock, and the sleep gives the download threads real
			// time to finish.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Opens the drawer with the menu button, picks the item with that title and waits until it has closed. */
	void chooseInDrawer(int titleRes) {
		DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
		activity.findViewById(R.id.mainMenuButton).performClick();
		waitFor(() -> frame(drawer) && drawer.isDrawerOpen(GravityCompat.START));
		Menu menu = ((NavigationView) activity.findViewById(R.id.nv)).getMenu();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleRes)))
				((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
		waitFor(() -> frame(drawer) && !drawer.isDrawerOpen(GravityCompat.START));
	}

	/** Moves the drawer as a drawn frame would: Robolectric's legacy graphics draw no frames. */
	static boolean frame(DrawerLayout drawer) {
		drawer.computeScroll();
		// Always true, so it can be chained before the real condition in waitFor.
		return true;
	}

	/** The next activity the app started. */
	Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** How many timeline positions have their image ready. */
	int readyImages() {
		int ready = 0;
		for (boolean b : activity.mTimeView.imagesReady) if (b) ready++;
		return ready;
	}
}
