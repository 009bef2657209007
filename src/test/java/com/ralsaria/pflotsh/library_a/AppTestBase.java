package com.ralsaria.pflotsh.library_a;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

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
		System.setProperty(ServerRequests.SERVER_PROPERTY, server.baseUrl());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void resetState() {
		MapsActivity.purchased = false;
		MapsActivity.price = "";
		Utils.lastRequest = "";
		BillingClient.clearTestPurchases();
		server.setFailing(false);
	}

	@After
	public void stopDownloads() {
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
		waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
		String permission = Manifest.permission.ACCESS_FINE_LOCATION;
		if (grantLocation) shadowOf(activity.getApplication()).grantPermissions(permission);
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
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** How many timeline positions have their image ready. */
	int readyImages() {
		int ready = 0;
		for (boolean b : activity.mTimeView.imagesReady) if (b) ready++;
		return ready;
	}
}
