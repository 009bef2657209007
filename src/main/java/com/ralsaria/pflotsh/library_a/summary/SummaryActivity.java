/*
 * Fetches a point forecast for the latitude and longitude given in the intent, and lists one
 * formatted row per time step. The server's JSON is read with Gson into Summary and Step. Each row
 * uses the unit and wind settings in Utils as they are when the answer arrives. A status line
 * shows "loading" until the answer comes, then is hidden, or shows the failure text when nothing
 * usable came back.
 */
package com.ralsaria.pflotsh.library_a.summary;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralsaria.pflotsh.library_a.BaseActivity;
import com.ralsaria.pflotsh.library_a.DownloadedString;
import com.ralsaria.pflotsh.library_a.R;
import com.ralsaria.pflotsh.library_a.ServerRequests;
import com.ralsaria.pflotsh.library_a.StringDownloadListener;
import com.ralsaria.pflotsh.library_a.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SummaryActivity extends BaseActivity implements StringDownloadListener {
	/**
	 * Eight 45° sectors, clockwise from north.
	 */
	private static final String[] COMPASS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
	/**
	 * Lower bounds in m/s of Beaufort forces 1 to 12; the number of bounds reached is the force.
	 */
	private static final double[] BEAUFORT = {0.3, 1.6, 3.4, 5.5, 8.0, 10.8, 13.9, 17.2, 20.8, 24.5, 28.5, 32.7};

	static class Step {
		String time;
		double temperature;
		double precipitation;
		double wind_speed;
		double wind_direction;
		int weather_code;
	}

	static class Summary {
		double latitude;
		double longitude;
		Step[] steps;
	}

	public static Calendar getCalendarFromTimeStamp(String s) {
		return SummaryUtils.parseUTC(s, "yyyy-MM-dd HH:mm:ss");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_summary);
		setTitle(R.string.summary_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Missing extras default to 0, 0.
		double lat = getIntent().getDoubleExtra("latitude", 0);
		double lon = getIntent().getDoubleExtra("longitude", 0);
		((TextView) findViewById(R.id.summaryHeader)).setText(String.format(Locale.US, "%.3f, %.3f", lat, lon));
		((TextView) findViewById(R.id.summaryStatus)).setText(R.string.summary_loading);
		// The query is formatted in Locale.US so the decimals use a dot. The answer arrives on the
		// main thread in stringDownloaded, with null text on failure.
		ServerRequests.getInstance().downloadString(this, "summary",
				String.format(Locale.US, "https://radarapp.example/api/summary?lat=%.4f&lon=%.4f", lat, lon));
	}

	/**
	 * One row: local time, temperature, precipitation, wind speed and compass direction.
	 */
	private String formatStep(Step step, SimpleDateFormat timeFormat) {
		Calendar calendar = SummaryUtils.getCalendarFromISOTimeStamp(step.time);
		// A time that does not parse is shown as it came, or as "null".
		String time = calendar == null ? String.valueOf(step.time) : timeFormat.format(calendar.getTime());
		boolean metric = Utils.metricUnits;
		String temperature = metric ? String.format(Locale.getDefault(), "%.1f °C", step.temperature)
				: String.format(Locale.getDefault(), "%.1f °F", step.temperature * 9 / 5 + 32);
		String precipitation = metric ? String.format(Locale.getDefault(), "%.1f mm", step.precipitation)
				: String.format(Locale.getDefault(), "%.2f in", step.precipitation / 25.4);
		String wind;
		if (Utils.windMode == 1) {
			// 0.539957 converts km/h to knots.
			wind = Math.round(step.wind_speed * 0.539957) + " kn";
		} else if (Utils.windMode == 2) {
			double ms = step.wind_speed / 3.6;
			// Example: 20 km/h is 5.56 m/s, which reaches 0.3, 1.6, 3.4 and 5.5, so it gives 4
			// Bft.
			int bft = 0;
			while (bft < BEAUFORT.length && ms >= BEAUFORT[bft]) bft++;
			wind = bft + " Bft";
		} else {
			wind = metric ? Math.round(step.wind_speed) + " km/h" : Math.round(step.wind_speed * 0.621371) + " mph";
		}
		// Brings any angle into 0–360 before rounding to a sector. -90 becomes 270, and 270/45 = 6
		// gives W. 350/45 rounds to 8, and % 8 turns that into N.
		String direction = COMPASS[(int) Math.round((((step.wind_direction % 360) + 360) % 360) / 45.0) % 8];
		return time + "   " + temperature + "   " + precipitation + "   " + wind + " " + direction;
	}

	@Override
	public void stringDownloaded(DownloadedString s, String text) {
		TextView status = findViewById(R.id.summaryStatus);
		Summary summary = null;
		try {
			// Null text means the download failed, so there is nothing to parse; a Gson error
			// leaves summary null.
			if (text != null) summary = new Gson().fromJson(text, Summary.class);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		if (summary == null || summary.steps == null) {
			status.setText(R.string.summary_failed);
			status.setVisibility(View.VISIBLE);
			return;
		}
		SimpleDateFormat timeFormat = new SimpleDateFormat("EEE HH:mm", Locale.getDefault());
		List<String> rows = new ArrayList<>();
		for (Step step : summary.steps) {
			// Null steps in the array are skipped instead of failing the whole list.
			if (step != null) rows.add(formatStep(step, timeFormat));
		}
		((ListView) findViewById(R.id.summaryList)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
		status.setVisibility(View.GONE);
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}
}
