/*
 * Shows one detail screen, chosen by which intent extra is present and checked in a fixed order:
 * the storm extra comes first, either as a storm's JSON or as one of the keywords info, about,
 * welcome and aboinfo; then the flood JSON, then a measurement, then an air-pollution measurement.
 * JSON objects become "label: value" lines, with labels looked up by resource name. The result
 * stays RESULT_CANCELED unless the purchase button on the aboinfo screen is pressed.
 */
package com.ralsaria.pflotsh.library_a;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

public class StormDetailActivity extends BaseActivity {
	/**
	 * Put in front of every extra key read here except "layer" and "type".
	 */
	private static final String PREFIX = "com.ralsaria.pflotsh.";

	/**
	 * Returns the string resource called name, or null when there is none.
	 */
	private String stringOrNull(String name) {
		// getIdentifier gives 0 when no string resource has that name, so a missing label or info
		// text falls back instead of throwing.
		int id = getResources().getIdentifier(name, "string", getPackageName());
		return id == 0 ? null : getString(id);
	}

	/**
	 * One "label: value" line per primitive member; arrays and objects are skipped.
	 */
	private String describe(String json) {
		StringBuilder sb = new StringBuilder();
		try {
			// Malformed JSON or a non-object throws and is caught; the lines built so far are
			// still returned, so a bad input gives an empty or partial text. Example:
			// {"max_dbz":55,"cells":[1]} gives "max_dbz: 55", or the detail_max_dbz label in place
			// of the key if that resource exists.
			JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
			for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
				if (!e.getValue().isJsonPrimitive()) continue;
				String label = stringOrNull("detail_" + e.getKey());
				sb.append(label != null ? label : e.getKey()).append(": ").append(e.getValue().getAsString()).append('\n');
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		// trim drops the last newline; the result is empty when no primitive members were found.
		return sb.toString().trim();
	}

	/**
	 * Title is the measurement's name; first the time, then one labelled line per value.
	 */
	private void showMeasurement(String json, int labelsRes, TextView title, TextView text) {
		StringBuilder sb = new StringBuilder();
		// The time extra is in milliseconds; when it is missing or 0, the time line is left out.
		long ts = getIntent().getLongExtra(PREFIX + "measurementDetailIntentTimeStamp", 0);
		if (ts > 0) {
			sb.append(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(ts))).append('\n');
		}
		try {
			JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
			if (obj.has("name")) title.setText(obj.get("name").getAsString());
			String[] labels = getResources().getStringArray(labelsRes);
			// Without measurementValues, only the time line is shown. A value is labelled by its
			// position in the label array, and by its index when the array is too short; JSON null
			// shows as "-". Example: values [3.5,null] with labels ["Temp"] give "Temp: 3.5" and
			// "1: -".
			JsonArray values = obj.has("measurementValues") ? obj.getAsJsonArray("measurementValues") : new JsonArray();
			for (int i = 0; i < values.size(); i++) {
				sb.append(i < labels.length ? labels[i] : String.valueOf(i)).append(": ").append(values.get(i).isJsonNull() ? "-" : values.get(i).getAsString()).append('\n');
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		text.setText(sb.toString().trim());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_storm_detail);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Set first, so leaving by back or up reports a cancel.
		setResult(RESULT_CANCELED);
		TextView title = findViewById(R.id.detailTitle);
		TextView text = findViewById(R.id.detailText);
		Button purchaseButton = findViewById(R.id.purchaseButton);
		String storm = getIntent().getStringExtra(PREFIX + "stormDetailIntent");
		String flood = getIntent().getStringExtra(PREFIX + "floodDetailIntent");
		String measurement = getIntent().getStringExtra(PREFIX + "measurementDetailIntent");
		String air = getIntent().getStringExtra(PREFIX + "measurementAirPollutionDetailIntent");
		// The storm extra counts as JSON only when it starts with "{" after trimming. Any other
		// value that matches no keyword falls through to the flood and measurement checks.
		if (storm != null && storm.trim().startsWith("{")) {
			title.setText(R.string.detail_storm);
			text.setText(describe(storm));
		} else if ("info".equals(storm)) {
			title.setText(getIntent().getStringExtra("layer"));
			String info = stringOrNull("info_" + getIntent().getStringExtra("type"));
			text.setText(info != null ? info : getString(R.string.info_unknown));
		} else if ("about".equals(storm)) {
			title.setText(R.string.about_title);
			text.setText(getString(R.string.about_text) + "\nVersion " + getIntent().getStringExtra(PREFIX + "stormDetailVersionIntent"));
		} else if ("welcome".equals(storm)) {
			title.setText(R.string.welcome_title);
			text.setText(R.string.welcome_text);
		} else if ("aboinfo".equals(storm)) {
			title.setText(R.string.aboinfo_title);
			String price = getIntent().getStringExtra(PREFIX + "stormDetailPriceExtra");
			// When licensed, neither the price nor the purchase button is shown.
			boolean licensed = getIntent().getBooleanExtra(PREFIX + "stormLicensedExtra", false);
			String s = getString(R.string.aboinfo_text) + "\n\n";
			if (licensed) {
				s += getString(R.string.aboinfo_licensed);
			} else {
				// A null or empty price shows the "unknown" text instead.
				s += getString(R.string.aboinfo_price) + " " + (price == null || price.isEmpty() ? getString(R.string.aboinfo_price_unknown) : price);
				purchaseButton.setVisibility(View.VISIBLE);
				purchaseButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// This is the only path that returns RESULT_OK to the caller.
						setResult(RESULT_OK);
						finish();
					}
				});
			}
			text.setText(s);
			// The alert opens on top of the aboinfo text, and only when the caller asks for it.
			if (getIntent().getBooleanExtra(PREFIX + "showAlertExtra", false)) {
				new AlertDialog.Builder(this).setMessage(R.string.aboinfo_alert).setPositiveButton(android.R.string.ok, null).show();
			}
		} else if (flood != null) {
			title.setText(R.string.detail_flood);
			text.setText(describe(flood));
		} else if (measurement != null) {
			showMeasurement(measurement, R.array.measurement_labels, title, text);
		} else if (air != null) {
			showMeasurement(air, R.array.airpollution_labels, title, text);
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up only finishes, so the result already set is what the caller receives.
		finish();
		return true;
	}
}
