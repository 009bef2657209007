package com.ralsaria.pflotsh.library_a;

import android.util.Log;

import com.google.gson.Gson;
import com.ralsaria.pflotsh.library_a.summary.SummaryUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** Layer menus, settings the map reads, and the loading of the map's images. */
public class Utils {
	private static final String TAG = "Utils";
	/** The request of the newest main image; answers to any other are stale and dropped. */
	public static String lastRequest = "";
	public static boolean metricUnits = true;
	/** 0 = km/h (mph), 1 = knots, 2 = Beaufort. */
	public static int windMode = 0;
	/** true = infrared, false = visible satellite images. */
	public static boolean satelliteType = true;

	/** Title key and type of each layer, in menu order. */
	private static final String[] STORM_MENU = {
			"layer_radar", "radar",
			"layer_hail", "hail",
			"layer_sat", "sat",
			"layer_observations", "observations",
			"layer_tmp2m", "TMP2m",
			"layer_ww", "WW_ECMWFinst"};

	/** What the server answers for a layer's newest image at or before a time. */
	static class Latest {
		String time, build_time, next_build_time, apparent_time;
		int step, forecast_step;
	}

	public static String[] getMenu(String menuType) {
		// A copy, so callers may change it without altering STORM_MENU.
		return STORM_MENU.clone();
	}

	public static String getDefaultType(String menuType) {
		// The first layer in the menu, "radar".
		return getMenu(menuType)[1];
	}

	/** The title key of a layer; a type that is in no menu is its own key. */
	public static String getTitleKey(String type, String menuType) {
		String[] menu = getMenu(menuType);
		// Even indices hold title keys and odd ones types, so the title sits just before its type.
		for (int i = 1; i < menu.length; i += 2)
			if (menu[i].equals(type)) return menu[i - 1];
		return type;
	}

	/** The title key of the group a layer is listed under in the layer menu. */
	public static String getGroupKey(String type) {
		if (isModel(type)) return "group_models";
		if (type.equals("sat")) return "group_satellite";
		if (type.equals("observations")) return "group_observations";
		return "group_radar";
	}

	public static boolean isModel(String type) {
		return type.equals("TMP2m") || type.equals("WW_ECMWFinst");
	}

	/** Number of forecast steps a model run offers. */
	public static int getForecastImageCount(String subType) {
		// Any other sub-type, null included, gives 12.
		return "ECMWF".equals(subType) ? 24 : 12;
	}

	/**
	 * Loads the main image: asks the server first for the layer's newest time at or before the
	 * map's time (its newest when the map has none), with the layer's step and run, then the image
	 * and its data; the map hears of it through setRightTime and imageIsReady.
	 */
	public static void loadMainImage(final MapData mapData) {
		mapData.main = true;
		final String request = mapData.requestKey();
		// Set before the download starts, so an answer still pending from an earlier call sees a
		// different key and is dropped.
		lastRequest = request;
		ServerRequests.getInstance().downloadString((downloaded, text) -> {
			if (!request.equals(lastRequest)) return;
			Latest latest = null;
			try {
				// Gson gives null for null text, which leads to the no-data path below.
				latest = new Gson().fromJson(text, Latest.class);
			} catch (Exception e) {
				Log.e(TAG, "Latest time unreadable: " + e);
			}
			Calendar time = latest == null ? null : SummaryUtils.getCalendarFromISOTimeStamp(latest.time);
			if (time == null) {
				// serverReached tells whether the last finished request, which may be another one,
				// got any HTTP answer.
				if (!ServerRequests.getInstance().serverReached) mapData.activity.showNoInternet();
				else mapData.activity.showNoData();
				return;
			}
			mapData.forecastStepMinutes = latest.forecast_step;
			mapData.buildTime = SummaryUtils.getCalendarFromISOTimeStamp(latest.build_time);
			mapData.nextBuildTime = SummaryUtils.getCalendarFromISOTimeStamp(latest.next_build_time);
			mapData.apparentTime = SummaryUtils.getCalendarFromISOTimeStamp(latest.apparent_time);
			mapData.setStep(latest.step);
			mapData.setCalendar(time);
			// Taken again after setStep and setCalendar, so later answers of this image's load
			// match the newest key.
			lastRequest = mapData.requestKey();
			mapData.activity.setRightTime(time, latest.step, false);
			if (!mapData.isHail) loadImage(mapData);
			mapData.load();
		}, "latest", ServerRequests.SERVER_PREFIX + "/api/latest?" + mapData.query());
	}

	/** Marks an image to bring its layer's data (lightning, storms, reports, …) with it. */
	public static void loadImage(MapData mapData) {
		mapData.loadData = true;
	}

	/**
	 * The UTC hour (with fraction) of sunrise or sunset at that place, by the NOAA solar formulas, of
	 * the day whose solar noon is nearest the calendar's time, so it may lie below 0 or above 24; in
	 * polar night sunrise is 24 and sunset 0, in polar day 0 and 24.
	 */
	public static double getSunHour(Calendar calendar, double latitude, double longitude, boolean sunrise) {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.setTimeInMillis(calendar.getTimeInMillis());
		// Fractional year in radians: 0 on 1 January.
		double g = 2 * Math.PI / 365 * (utc.get(Calendar.DAY_OF_YEAR) - 1);
		// Equation of time in minutes.
		double eqTime = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g)
				- 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
		double decl = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g) - 0.006758 * Math.cos(2 * g)
				+ 0.000907 * Math.sin(2 * g) - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
		double lat = Math.toRadians(latitude);
		// A zenith of 90.833° lets sunrise and sunset include refraction and the sun's radius.
		double cosHa = Math.cos(Math.toRadians(90.833)) / (Math.cos(lat) * Math.cos(decl)) - Math.tan(lat) * Math.tan(decl);
		if (cosHa > 1) return sunrise ? 24 : 0;
		if (cosHa < -1) return sunrise ? 0 : 24;
		double ha = Math.toDegrees(Math.acos(cosHa));
		// Solar noon in UTC hours: 720 minutes less 4 per degree of longitude. At 7.5° E with
		// eqTime 0 that is (720 − 30) / 60 = 11.5.
		double noon = (720 - 4 * longitude - eqTime) / 60;
		// Shifts noon by whole days toward the calendar's UTC time. At 180° E noon is 0, and at
		// 23:00 UTC round(23 / 24) = 1 moves it to 24.
		noon += 24 * Math.round((utc.get(Calendar.HOUR_OF_DAY) + utc.get(Calendar.MINUTE) / 60.0 - noon) / 24);
		// The hour angle in degrees divided by 15 gives hours.
		return noon + (sunrise ? -ha : ha) / 15;
	}

	/** Sends a weather report for that place, made while the map showed mapData. */
	public static void reportObservation(double latitude, double longitude, String code, String udid, MapData mapData) {
		// Locale.US keeps a decimal point in the coordinates in any locale. Five decimals are
		// about a metre.
		String body = String.format(Locale.US, "lat=%.5f&lon=%.5f&code=%s&udid=%s", latitude, longitude,
				URLEncoder.encode(code, StandardCharsets.UTF_8), URLEncoder.encode(udid, StandardCharsets.UTF_8));
		// The answer is never cached and only logged; a failure is not retried.
		ServerRequests.getInstance().request(ServerRequests.SERVER_PREFIX + "/api/report", body, false, data -> {
			Log.v(TAG, "Report " + code + (data == null ? " failed" : " sent"));
		});
	}
}
