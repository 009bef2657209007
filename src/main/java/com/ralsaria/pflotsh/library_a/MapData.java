package com.ralsaria.pflotsh.library_a;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One image of the map at one time: the server's picture of the visible bounds and the layer's
 * data (lightning, storms, floods, reports, model polygons and grids), with the projection that
 * puts both on the Mercator map.
 */
public class MapData {
	private static final String TAG = "MapData";
	private static int serials;

	final MapsActivity activity;
	/**
	 * Counts up for each instance, so requestKey differs even for two images with the same query.
	 */
	private final int serial = ++serials;
	public String type, layerName, subType, category;
	public boolean isModel, isForecast, isHail, usesValueKeys;
	public boolean hasObservations, hasStorms, hasBlinkingLightning;
	/** Set by Utils.loadImage: bring the layer's data along with the picture. */
	boolean loadData;
	/** The map's main image, whose answers count only while it is Utils.lastRequest. */
	boolean main;

	public double north, south, east, west;
	public double maxLatitude, minLatitude, maxLongitude, minLongitude;
	public double centerLatitude, centerLongitude;
	/** Picture size in dp, and the map view's size in px. */
	public int width, height, viewWidth, viewHeight;
	public float zoom;
	public int timeIndex;
	public int stepMinutes, forecastStepMinutes;
	public Calendar calendar, time, buildTime, nextBuildTime, apparentTime;
	/** Picture row for each dp row of the view; screen y (px) for each linear px row. */
	public int[] projectionArray, distortionArray, yLookup;

	public Lightning[] lightnings;
	public Storm[] storms;
	public Flood[] floods;
	public Observation[] observations;
	public Measurement[] measurements;
	public AirPollutionMeasurement[] airPollutionMeasurements;
	public ArrayList<Polygon> polygons, overlayPolygons, outlinePolygons;
	public ArrayList<TropicalStorm> tropicalStorms;
	public Grid grid;
	public double anchorLat, anchorLon;
	public Variants variants;

	private Bitmap sourceBitmap, bitmap;
	private boolean loading, loaded, cancelled;
	private int pending;
	private boolean failed;

	/** The layer's data as the server sends it. */
	static class Payload {
		Lightning[] lightnings;
		Storm[] storms;
		Flood[] floods;
		Observation[] observations;
		Measurement[] measurements;
		AirPollutionMeasurement[] air_pollution;
		ArrayList<Polygon> polygons, overlay_polygons, outline_polygons;
		ArrayList<TropicalStorm> tropical_storms;
		Grid grid;
		double anchor_lat, anchor_lon;
	}

	public MapData(MapsActivity activity, String type, LatLng northeast, LatLng southwest, int width, int height, int timeIndex) {
		this.activity = activity;
		this.type = type;
		this.timeIndex = timeIndex;
		north = maxLatitude = northeast.latitude;
		south = minLatitude = southwest.latitude;
		east = maxLongitude = northeast.longitude;
		west = minLongitude = southwest.longitude;
		// The centre is taken in Mercator, not as a plain mean: north 60 and south 40 give about
		// 51.1°, not 50°.
		centerLatitude = Math.toDegrees(Math.atan(Math.sinh((mercator(north) + mercator(south)) / 2)));
		centerLongitude = (east + west) / 2;
		this.width = width;
		this.height = height;
		// dp to px; for example, 360 dp at density 3.0 gives 1080 px.
		viewWidth = Math.round(width * activity.density);
		viewHeight = Math.round(height * activity.density);
		zoom = activity.zoom;
		isModel = Utils.isModel(type);
		layerName = activity.show24hPrediction ? "maxDBZ" : type;
		category = type.equals("observations") ? "observations" : isModel ? "model" : "radar";
		subType = isModel ? "ECMWF" : type;
		usesValueKeys = type.equals("WW_ECMWFinst");
		stepMinutes = forecastStepMinutes = isModel || activity.show24hPrediction ? 60 : type.equals("sat") ? 15 : type.equals("observations") ? 10 : 5;
	}

	/** An image of the same layer and bounds at another position of the timeline. */
	public MapData(MapData other, int timeIndex) {
		this(other.activity, other.type, new LatLng(other.north, other.east), new LatLng(other.south, other.west), other.width, other.height, timeIndex);
		layerName = other.layerName;
		isHail = other.isHail;
		zoom = other.zoom;
		stepMinutes = other.stepMinutes;
		forecastStepMinutes = other.forecastStepMinutes;
		buildTime = other.buildTime;
		nextBuildTime = other.nextBuildTime;
		apparentTime = other.apparentTime;
		projectionArray = other.projectionArray;
		distortionArray = other.distortionArray;
		yLookup = other.distortionArray;
	}

	public void setCalendar(Calendar calendar) {
		// Cloned so that later changes to the caller's Calendar don't move this frame. time shares
		// the same clone.
		this.calendar = calendar == null ? null : (Calendar) calendar.clone();
		time = this.calendar;
	}

	public void setStep(int minutes) {
		stepMinutes = minutes;
		if (forecastStepMinutes == 0) forecastStepMinutes = minutes;
	}

	public void setBuildTime(Calendar calendar) {
		// calendar must not be null.
		buildTime = (Calendar) calendar.clone();
	}

	/** Makes this a forecast frame of the main image's run. */
	public void switchToForecast() {
		isForecast = true;
		stepMinutes = forecastStepMinutes;
	}

	public static String formatTime(Calendar calendar) {
		if (calendar == null) return "";
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(calendar.getTime());
	}

	private static String utc(Calendar calendar) {
		// Locale.US keeps the digits ASCII whatever the app language, and the server always gets
		// UTC.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(calendar.getTime());
	}

	/** The layer the server is asked for. */
	String requestLayer() {
		return isHail ? "hail" : layerName;
	}

	String query() {
		// Locale.US gives '.' as the decimal mark; 5 decimals is about 1 m.
		String query = String.format(Locale.US, "layer=%s&time=%s&north=%.5f&south=%.5f&east=%.5f&west=%.5f",
				requestLayer(), calendar == null ? "" : utc(calendar), north, south, east, west);
		if ((isForecast || isModel) && buildTime != null) query += "&build=" + utc(buildTime);
		return query;
	}

	/** Names this image's request; unique for each image. */
	String requestKey() {
		return serial + ":" + query();
	}

	/** Downloads the picture and, where needed, the layer's data, then tells the map. */
	public void load() {
		// At most one load runs at a time, and without a time there is nothing to request.
		if (loading || loaded || calendar == null) return;
		loading = true;
		cancelled = false;
		failed = false;
		if (yLookup == null) yLookup = distortionArray;
		// The key is taken before the requests start, so partDone can tell whether a newer main
		// request has replaced this one.
		final String request = requestKey();
		boolean hasPicture = !type.equals("observations");
		boolean hasData = loadData || isModel || type.equals("observations");
		// Observations have data but no picture. pending counts the callbacks still due, and each
		// one calls partDone once.
		pending = (hasPicture ? 1 : 0) + (hasData ? 1 : 0);
		ServerRequests server = ServerRequests.getInstance();
		if (hasPicture) {
			String kind = !type.equals("sat") ? "" : Utils.satelliteType ? "&kind=ir" : "&kind=vis";
			server.request(ServerRequests.SERVER_PREFIX + "/api/image?" + query() + "&width=" + width + "&height=" + height + kind, null, true, data -> {
				sourceBitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
				partDone(request, sourceBitmap != null);
			});
		}
		if (hasData) {
			server.request(ServerRequests.SERVER_PREFIX + "/api/data?" + query(), null, true, data -> partDone(request, readData(data)));
		}
	}

	private boolean readData(byte[] data) {
		if (data == null) return false;
		try {
			// Empty text gives a null payload, and the resulting NullPointerException is caught as
			// a failure. Keys missing from the JSON leave their fields null.
			Payload payload = new Gson().fromJson(new String(data, StandardCharsets.UTF_8), Payload.class);
			lightnings = payload.lightnings;
			storms = payload.storms;
			floods = payload.floods;
			observations = payload.observations;
			measurements = payload.measurements;
			airPollutionMeasurements = payload.air_pollution;
			polygons = payload.polygons;
			overlayPolygons = payload.overlay_polygons;
			outlinePolygons = payload.outline_polygons;
			tropicalStorms = payload.tropical_storms;
			grid = payload.grid;
			anchorLat = payload.anchor_lat;
			anchorLon = payload.anchor_lon;
			hasStorms = storms != null && storms.length > 0;
			hasObservations = observations != null && observations.length > 0;
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Data unreadable: " + e);
			return false;
		}
	}

	private void partDone(String request, boolean ok) {
		failed |= !ok;
		// Only the last part to finish reports, and one failed part fails the whole image.
		if (--pending > 0) return;
		loading = false;
		// Stale or cancelled images end silently. loaded stays false, so load can run again.
		if (cancelled || (main && !request.equals(Utils.lastRequest))) return;
		loaded = !failed;
		if (failed && main) activity.showNoData();
		activity.imageIsReady(timeIndex, loaded);
	}

	public void cancel() {
		// The downloads keep running, but partDone won't report them.
		cancelled = true;
		loading = false;
	}

	/** The picture with its rows placed by projectionArray, so that it lies on the Mercator map. */
	public Bitmap getBitmap() {
		if (bitmap != null || sourceBitmap == null) return bitmap;
		if (projectionArray == null) return bitmap = sourceBitmap;
		int w = sourceBitmap.getWidth(), h = sourceBitmap.getHeight();
		int[] row = new int[w];
		bitmap = Bitmap.createBitmap(w, projectionArray.length, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < projectionArray.length; y++) {
			// Rows that map outside the picture stay transparent.
			if (projectionArray[y] < 0 || projectionArray[y] >= h) continue;
			sourceBitmap.getPixels(row, 0, w, 0, projectionArray[y], w, 1);
			bitmap.setPixels(row, 0, w, 0, y, w, 1);
		}
		return bitmap;
	}

	/** Screen positions of this image's bounds on a Web-Mercator map of the view's size. */
	public ScreenProjection getProjection() {
		return new ScreenProjection();
	}

	/** The Mercator y of a latitude. */
	private static double mercator(double lat) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
	}

	public class ScreenProjection {
		private double span() {
			// Handles bounds across the antimeridian: west 170 and east -170 give a span of 20°.
			return east < west ? east + 360 - west : east - west;
		}

		public Point toScreenLocation(LatLng latLng) {
			// With those bounds, lon -175 becomes 185 and x is 15/20 of viewWidth. y is linear in
			// Mercator, not in latitude.
			double lon = latLng.longitude < west ? latLng.longitude + 360 : latLng.longitude;
			double top = mercator(north);
			return new Point((int) Math.round(viewWidth * (lon - west) / span()),
					(int) Math.round(viewHeight * (top - mercator(latLng.latitude)) / (top - mercator(south))));
		}

		public LatLng fromScreenLocation(Point point) {
			double top = mercator(north);
			double y = top - point.y * (top - mercator(south)) / viewHeight;
			return new LatLng(Math.toDegrees(Math.atan(Math.sinh(y))), west + point.x * span() / viewWidth);
		}
	}

	/** The tap text of a model layer at that screen point: the polygon's legend or the grid value. */
	public String getValueText(Point point) {
		LatLng latLng = getProjection().fromScreenLocation(point);
		if (polygons != null) {
			// Searched from the end, so a later polygon wins where polygons overlap.
			for (int i = polygons.size() - 1; i >= 0; i--)
				if (polygons.get(i).contains(latLng.latitude, latLng.longitude)) return polygons.get(i).legend;
		}
		// -1 means no data and is skipped.
		if (grid != null && grid.getVal(latLng.latitude, latLng.longitude) > -1)
			return String.format(Locale.getDefault(), "%.0f°", grid.getVal(latLng.latitude, latLng.longitude));
		return null;
	}

	/** The string key of the weather code at that place, or "" where there is none. */
	public String getValueKey(LatLng latLng) {
		double code = grid == null ? -1 : grid.getVal(latLng.latitude, latLng.longitude);
		// Codes of 0.11 or less, no data included, give "". The int cast truncates, so 2.9 gives
		// "ww_2".
		return code > 0.11 ? "ww_" + (int) code : "";
	}

	/** Loads the ensemble members' values at that place into variants and redraws the map. */
	public void selectLocation(double latitude, double longitude) {
		String url = String.format(Locale.US, "%s/api/variants?layer=%s&time=%s&lat=%.5f&lon=%.5f",
				ServerRequests.SERVER_PREFIX, requestLayer(), calendar == null ? "" : utc(calendar), latitude, longitude);
		ServerRequests.getInstance().downloadString((downloaded, text) -> {
			// A failed download keeps the previous variants.
			if (text == null) return;
			variants = new Gson().fromJson(text, Variants.class);
			activity.redrawStormView();
		}, "variants", url);
	}
}
