/*
 * Opens the summary from the drawer of the main activity and checks that the started intent
 * carries the default place 47.366, 8.55. SummaryActivity is then built from that intent. When the
 * server answers, the summary lists 24 formatted rows and hides the status; when the server fails,
 * it shows the failure text and sets no adapter.
 */
package com.ralsaria.pflotsh.library_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsaria.pflotsh.library_a.summary.SummaryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SummaryTest extends AppTestBase {
	SummaryActivity openSummary(boolean failing) {
		launch(false);
		// Failing is switched on after the launch, so only requests made from here on fail.
		server.setFailing(failing);
		chooseInDrawer(R.string.summary);
		Intent intent = nextStarted();
		while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(SummaryActivity.class.getName())) intent = nextStarted();
		assertEquals(47.366, intent.getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(8.55, intent.getDoubleExtra("longitude", 0), 1e-9);
		return Robolectric.buildActivity(SummaryActivity.class, intent).setup().get();
	}

	@Test
	public void summaryOfTheDefaultPlaceShowsADayOfRows() {
		SummaryActivity summary = openSummary(false);
		ListView list = summary.findViewById(R.id.summaryList);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(24, list.getAdapter().getCount());
		for (int i = 0; i < 24; i++) {
			String row = list.getAdapter().getItem(i).toString();
			// A row such as "Mon 14:00 -3.5 °C 0.0 mm 12 km/h NE".
			assertTrue(row, row.matches("\\S+ \\d\\d:\\d\\d +-?\\d+\\.\\d °C +\\d+\\.\\d mm +\\d+ km/h [NESW]{1,2}"));
		}
		assertEquals(View.GONE, summary.findViewById(R.id.summaryStatus).getVisibility());
	}

	@Test
	public void failedSummarySaysSo() {
		SummaryActivity summary = openSummary(true);
		TextView status = summary.findViewById(R.id.summaryStatus);
		waitFor(() -> status.getText().toString().equals(summary.getString(R.string.summary_failed)));
		assertEquals(View.VISIBLE, status.getVisibility());
		assertNull(((ListView) summary.findViewById(R.id.summaryList)).getAdapter());
	}
}
