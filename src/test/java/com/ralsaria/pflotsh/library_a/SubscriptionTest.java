/*
 * Checks the trial counter kept in the default preferences, the handling of a purchase registered
 * with the billing client, and the server messages shown as dialogs at launch. A refresh is a long
 * click on the time label. Whether it sent a request is seen by comparing Utils.lastRequest before
 * and after. The message test destroys each activity after reading its dialogs, so every launch
 * starts anew.
 */
package com.ralsaria.pflotsh.library_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class SubscriptionTest extends AppTestBase {
	/**
	 * Default preferences of the application, the same store the activity's default preferences
	 * use.
	 */
	final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	int tries() {
		return preferences.getInt(MapsActivity.NR_OF_NOT_PURCHASED_TRIES_PREFERENCEKEY, 0);
	}

	@Test
	public void trialCountsEachUseThenShowsTheSubscriptionScreen() {
		launch(false);
		// The launch brings the count to 2, and a refresh brings it to 4 along with a new request.
		waitFor(() -> tries() == 2);
		String shown = Utils.lastRequest;
		activity.findViewById(R.id.timeTextView).performLongClick();
		waitFor(() -> tries() == 4 && activity.mainImageComplete);
		assertTrue(!shown.equals(Utils.lastRequest));

		// With the count at 20, a refresh sends no request and starts the subscription screen with
		// the alert flag instead.
		preferences.edit().putInt(MapsActivity.NR_OF_NOT_PURCHASED_TRIES_PREFERENCEKEY, 20).commit();
		shown = Utils.lastRequest;
		activity.findViewById(R.id.timeTextView).performLongClick();
		waitFor(() -> nextStartedIsAboInfo());
		assertEquals(shown, Utils.lastRequest);
		assertFalse(MapsActivity.getPurchasedState());
	}

	Intent started;

	boolean nextStartedIsAboInfo() {
		Intent intent = nextStarted();
		// Each call consumes one started intent, so the latest aboinfo intent is kept in started
		// across calls; the method is true once that intent has showAlertExtra set.
		if (intent != null && "aboinfo".equals(intent.getStringExtra("com.ralsaria.pflotsh.stormDetailIntent"))) started = intent;
		return started != null && started.getBooleanExtra("com.ralsaria.pflotsh.showAlertExtra", false);
	}

	@Test
	public void testPurchaseIsAcknowledgedOnceAndLiftsTheLimit() {
		// A count above the 20 that opened the subscription screen above, so only the purchase can
		// let the refresh through.
		preferences.edit().putInt(MapsActivity.NR_OF_NOT_PURCHASED_TRIES_PREFERENCEKEY, 30).commit();
		Purchase purchase = new Purchase("com.ralsaria.pflotsh.subscription1y_a", "token", System.currentTimeMillis());
		BillingClient.addTestPurchase(purchase);
		launch(false);
		// The purchase exists only in the billing client's test list, and the app acknowledges it
		// through that client.
		waitFor(() -> purchase.isAcknowledged());
		assertTrue(MapsActivity.getPurchasedState());
		String shown = Utils.lastRequest;
		activity.findViewById(R.id.timeTextView).performLongClick();
		waitFor(() -> !shown.equals(Utils.lastRequest) && activity.mainImageComplete);
		// A second query of the same purchase must neither acknowledge it again nor start the
		// subscription screen.
		activity.retrievePurchases();
		waitFor(() -> purchase.getAcknowledgeCount() == 1 && !nextStartedIsAboInfo());
		assertEquals(1, purchase.getAcknowledgeCount());
	}

	List<String> messagesShownAfterLaunch() {
		// Dialogs from earlier launches are skipped by starting the read at this count.
		int before = ShadowDialog.getShownDialogs().size();
		launch(false);
		// Waits until the messages key appears in the preferences, which is when this launch's
		// dialogs are read.
		waitFor(() -> preferences.contains("messages"));
		List<String> shown = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs().subList(before, ShadowDialog.getShownDialogs().size())) {
			TextView message = dialog.findViewById(android.R.id.message);
			if (message != null) shown.add(message.getText().toString());
		}
		controller.pause().stop().destroy();
		return shown;
	}

	@Test
	public void serverMessagesShowOnceAndASecondTimeWhenMarked() throws Exception {
		// A fixed device id that matches the #! line of the first messages file.
		preferences.edit().putString(MapsActivity.UDID_PREFERENCEKEY, "abcdefghijkl").commit();
		Path file = messages.resolve("en/storm/messages.txt");
		Files.createDirectories(file.getParent());
		Files.writeString(file, "#!abcdefghijkl\n# a comment\n\n7 Storm warning\n");
		assertEquals(List.of("Storm warning"), messagesShownAfterLaunch());
		// Entry 7 was already shown and is skipped, while -7 is shown once more; a third launch of
		// the same file shows nothing.
		Files.writeString(file, "7 Storm warning\n-7 Storm warning again\n");
		assertEquals(List.of("Storm warning again"), messagesShownAfterLaunch());
		assertEquals(List.of(), messagesShownAfterLaunch());
		assertFalse(MapsActivity.getPurchasedState());
		// The default is true, so the assertion needs the key stored as false.
		assertFalse(preferences.getBoolean(MapsActivity.CACHE_UDID_PREFERENCEKEY, true));
	}
}
