// Stand-in for the app maker's radar data server (https://radarapp.example/...), which cannot be
// reached here. It computes every answer from the request (and the current time) out of one
// shared, deterministic weather model (see Weather); there are no stored answers. The only
// state is the list of observation reports posted to it and the "failing" switch for tests.
// Plain JDK (com.sun.net.httpserver, java.util.zip) plus Gson; binds 127.0.0.1 only.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.time.format.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.*;

public final class RadarServer {
	/** One posted observation report; timeMillis is when the server received it. */
	public record Report(double lat, double lon, String code, String udid, long timeMillis) {
	}

	private static final DateTimeFormatter PARAM = DateTimeFormatter.ofPattern("yyyyMMddHHmm", Locale.US).withZone(ZoneOffset.UTC);
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US).withZone(ZoneOffset.UTC);
	private static final DateTimeFormatter ISO_Z = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'.000Z'", Locale.US).withZone(ZoneOffset.UTC);
	private static final DateTimeFormatter STRIKE = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss", Locale.US).withZone(ZoneOffset.UTC);
	private static final long MIN = 60000L, HOUR = 3600000L;

	private final Path messagesRoot;
	private final List<Report> reports = new CopyOnWriteArrayList<>();
	private volatile boolean failing;
	private HttpServer http;
	private ExecutorService pool;

	public RadarServer(Path messagesRoot) {
		this.messagesRoot = messagesRoot;
	}

	public synchronized RadarServer start() {
		if (http != null)
			return this;
		try {
			http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		pool = Executors.newFixedThreadPool(4);
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
		return this;
	}

	public synchronized void stop() {
		if (http != null) {
			http.stop(0);
			pool.shutdownNow();
			http = null;
			pool = null;
		}
	}

	public String baseUrl() {
		if (http == null)
			throw new IllegalStateException("not started");
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public List<Report> reports() { return List.copyOf(reports); }

	public void setFailing(boolean fail) { failing = fail; }

	// ---- dispatch ----
	@SuppressWarnings("serial")
	private static final class Status extends Exception {
		final int code;

		Status(int code, String message) {
			super(message, null, false, false);
			this.code = code;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getRawPath();
			String method = ex.getRequestMethod();
			try {
				if (path.startsWith("/api/")) {
					if (failing)
						throw new Status(500, "server error (switched on by the test)");
					boolean post = path.equals("/api/report");
					if (!method.equals(post ? "POST" : "GET"))
						throw new Status(405, "method not allowed");
					if (post) {
						report(ex);
						return;
					}
					Map<String, String> q = params(ex.getRequestURI().getRawQuery());
					switch (path) {
					case "/api/latest" -> json(ex, latest(q));
					case "/api/image" -> send(ex, 200, "image/png", image(q));
					case "/api/data" -> json(ex, data(q));
					case "/api/variants" -> json(ex, variants(q));
					case "/api/summary" -> json(ex, summary(q));
					default -> throw new Status(404, "not found");
					}
				} else if (path.startsWith("/messages/")) {
					if (!method.equals("GET"))
						throw new Status(405, "method not allowed");
					send(ex, 200, "text/plain; charset=utf-8", messages(path).getBytes(StandardCharsets.UTF_8));
				} else
					throw new Status(404, "not found");
			} catch (Status s) {
				send(ex, s.code, "text/plain; charset=utf-8", s.getMessage().getBytes(StandardCharsets.UTF_8));
			} catch (IllegalArgumentException | DateTimeException e) { // bad numbers, times, %-escapes
				send(ex, 400, "text/plain; charset=utf-8", ("bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
			} catch (RuntimeException e) {
				send(ex, 500, "text/plain; charset=utf-8", ("internal error: " + e).getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
	}

	private static void json(HttpExchange ex, JsonObject o) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> params(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw == null || raw.isEmpty())
			return m;
		for (String part : raw.split("&")) {
			if (part.isEmpty())
				continue;
			int eq = part.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
			String v = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
			m.put(k, v);
		}
		return m;
	}

	private static double num(Map<String, String> q, String k) {
		return Double.parseDouble(q.get(k)); // NumberFormatException: 400
	}

	private static long time(String s) {
		return LocalDateTime.parse(s, PARAM).toInstant(ZoneOffset.UTC).toEpochMilli(); // DateTimeParseException: 400
	}

	/** north, south, east, west. */
	private static double[] bounds(Map<String, String> q) {
		return new double[] { num(q, "north"), num(q, "south"), num(q, "east"), num(q, "west") };
	}

	/** A JSON object from key, value pairs (numbers, JSON elements, else strings; null values left out). */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int k = 0; k < kv.length; k += 2) {
			String key = (String) kv[k];
			Object v = kv[k + 1];
			if (v instanceof Number n)
				o.addProperty(key, n);
			else if (v instanceof JsonElement e)
				o.add(key, e);
			else if (v != null)
				o.addProperty(key, v.toString());
		}
		return o;
	}

	private static String f0(double v) { return String.format(Locale.US, "%.0f", v); }

	private static String f1(double v) { return String.format(Locale.US, "%.1f", v); }

	private static double r1(double v) { return Math.round(v * 10) / 10.0; }

	private static double r4(double v) { return Math.round(v * 1e4) / 1e4; }

	// ---- 1. latest ----
	/**
	 * The layer's newest time at or before the asked time (its newest without one), its step and
	 * run. Models run every 12 h and are out 6 h later; radar nowcasts run with each image. A run
	 * asked for with build is kept when it is one of the layer's runs, out, and not after the time.
	 * The next run, once out, comes with the time from which it applies.
	 */
	private static JsonObject latest(Map<String, String> q) throws Status {
		long now = System.currentTimeMillis();
		String l = q.get("layer");
		int step = switch (l) {
		case "radar", "hail" -> 5;
		case "maxDBZ", "TMP2m", "WW_ECMWFinst" -> 60;
		case "sat" -> 15;
		case "observations" -> 10;
		default -> throw new Status(404, "unknown layer");
		};
		// Reports are live: the observations layer's newest time is now, to the second.
		long unit = l.equals("observations") ? 1000 : step * MIN, delay = step == 5 || step == 15 ? unit : 0;
		long time = floor(now, unit) - delay;
		if (!q.getOrDefault("time", "").isEmpty())
			time = Math.min(time, floor(time(q.get("time")), unit));
		boolean model = step == 60 && !l.equals("maxDBZ");
		long runs = model ? 12 * HOUR : unit, out = model ? 6 * HOUR : delay;
		long build = l.equals("sat") || l.equals("observations") ? -1 : model ? floor(time - out, runs) : time;
		if (build >= 0 && q.containsKey("build")) {
			long asked = time(q.get("build"));
			if (asked % runs == 0 && asked <= time && asked + out <= now)
				build = asked;
		}
		JsonObject o = obj("time", iso(time), "step", step, "forecast_step", step, "build_time", build < 0 ? null : iso(build));
		if (build >= 0 && build + runs + out <= now) {
			o.addProperty("next_build_time", iso(build + runs));
			o.addProperty("apparent_time", iso(build + runs + out));
		}
		return o;
	}

	private static String iso(long t) { return ISO.format(Instant.ofEpochMilli(t)); }

	private static long floor(long t, long unit) { return Math.floorDiv(t, unit) * unit; }

	// ---- 2. image ----
	private static byte[] image(Map<String, String> q) {
		String layer = q.get("layer");
		double h = Weather.hours(time(q.get("time")));
		boolean visible = "vis".equals(q.get("kind"));
		double[] b = bounds(q);
		int w = Integer.parseInt(q.get("width")), hgt = Integer.parseInt(q.get("height"));
		int samples = layer.equals("maxDBZ") ? 4 : 1;
		Weather.Snap[] snaps = new Weather.Snap[samples];
		for (int k = 0; k < samples; k++)
			snaps[k] = new Weather.Snap(h - k * 0.25, b[0], b[1], b[2], b[3]);
		Weather.Snap s = snaps[0];
		byte[] raw = new byte[hgt * (1 + 4 * w)];
		int p = 0;
		for (int r = 0; r < hgt; r++) {
			double lat = b[0] - (r + 0.5) * (b[0] - b[1]) / hgt;
			raw[p++] = 0;
			for (int c = 0; c < w; c++) {
				double lon = b[3] + (c + 0.5) * (b[2] - b[3]) / w;
				int[] col = switch (layer) {
				case "radar" -> Weather.radarColor(s.dbz(lat, lon));
				case "hail" -> Weather.hailColor(s.dbz(lat, lon));
				case "maxDBZ" -> {
					double m = 0;
					for (Weather.Snap sn : snaps)
						m = Math.max(m, sn.dbz(lat, lon));
					yield Weather.radarColor(m);
				}
				case "sat" -> Weather.cloudColor(s.cloud(lat, lon), visible);
				case "TMP2m" -> Weather.tempColor(s.temp(lat, lon));
				default -> Weather.codeColor(s.code(lat, lon));
				};
				for (int k = 0; k < 4; k++)
					raw[p++] = (byte) col[k];
			}
		}
		return png(w, hgt, raw);
	}

	/** RGBA PNG from filtered scanlines (filter byte 0 + 4 bytes per pixel per row). */
	static byte[] png(int w, int h, byte[] raw) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(), z = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 6).array()); // 8 bit RGBA
		Deflater d = new Deflater(6);
		d.setInput(raw);
		d.finish();
		byte[] buf = new byte[65536];
		while (!d.finished())
			z.write(buf, 0, d.deflate(buf));
		d.end();
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeBytes(ByteBuffer.allocate(8).putInt(data.length).put(t).array());
		out.writeBytes(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	// ---- 3. data ----
	private JsonObject data(Map<String, String> q) {
		String layer = q.get("layer");
		long t = time(q.get("time"));
		double[] b = bounds(q);
		return switch (layer) {
		case "radar" -> radarData(t, b);
		case "observations" -> observationData(t, b);
		case "TMP2m" -> modelData(t, b, true);
		case "WW_ECMWFinst" -> modelData(t, b, false);
		default -> new JsonObject();
		};
	}

	private static boolean inside(double[] b, double lat, double lon) { return lat <= b[0] && lat >= b[1] && lon <= b[2] && lon >= b[3]; }

	private static final String[] ROT = { "none", "moderate", "heavy", "extreme" };
	private static final String[] RIVERS = { "Alder Brook", "Birch Creek", "Cedar River", "Elm Brook", "Hazel Creek", "Maple River", "Oak Brook", "Willow Creek" };

	private static JsonObject radarData(long t, double[] b) {
		double h = Weather.hours(t);
		JsonArray strikes = new JsonArray();
		for (int m = 10; m >= 1; m--) {
			long minute = floor(t, MIN) - m * MIN;
			for (Weather.Cell c : new Weather.Snap(Weather.hours(minute), b[0], b[1], b[2], b[3]).all()) {
				if (c.peak() < 45)
					continue;
				int n = 1 + (int) ((c.peak() - 45) / 4) + (int) (Weather.u(c.id(), minute, 1) * 3);
				for (int k = 0; k < n; k++) {
					long hs = Weather.hash(c.id(), minute, k);
					double ang = 2 * Math.PI * Weather.u(hs, 1), dist = c.r() * Math.sqrt(Weather.u(hs, 2));
					double lat = c.lat() + dist * Math.sin(ang), lon = c.lon() + dist * Math.cos(ang) / Math.cos(Math.toRadians(c.lat()));
					if (!inside(b, lat, lon))
						continue;
					long when = minute + (long) (Weather.u(hs, 3) * 60) * 1000;
					int type = Weather.u(hs, 4) < 0.3 ? 1 : 2;
					double amp = 2 + 148 * Math.pow(Weather.u(hs, 5), 3);
					if (type == 1 ? Weather.u(hs, 6) < 0.85 : Weather.u(hs, 6) < 0.5)
						amp = -amp;
					strikes.add(obj("lat", r4(lat), "lon", r4(lon), "t", type, "a", r1(amp), "c", (int) Math.min(5, (t - when) / MIN), "d",
							STRIKE.format(Instant.ofEpochMilli(when))));
				}
			}
		}
		JsonArray storms = new JsonArray(), floods = new JsonArray();
		for (Weather.Cell c : new Weather.Snap(h, b[0], b[1], b[2], b[3]).all()) {
			if (!inside(b, c.lat(), c.lon()))
				continue;
			long id = c.id();
			double cos = Math.cos(Math.toRadians(c.lat()));
			if (c.peak() >= 45) {
				double edge = 0.6 * c.r(), p = c.peak(), off = 0.3 * c.r();
				int rot = p < 52 ? 0 : (int) (Weather.u(id, 20) * (p >= 58 ? 4 : 3));
				storms.add(obj("lat", r4(c.lat()), "lon", r4(c.lon()), "lat_p2", r4(c.lat() + edge), "lon_p2", r4(c.lon()), "forecast_lat",
						r4(c.lat() + Weather.VLAT * 0.5), "forecast_lon", r4(c.lon() + Weather.VLON * 0.5), "intensity",
						p >= 58 ? "extreme" : p >= 52 ? "heavy" : "moderate", "max_dbz", r1(p), "top_height", r1(6 + p / 6), "speed", Weather.STEER_KMH,
						"direction", (Weather.STEER_FROM + 180) % 360, "hail_probability", (int) Math.max(0, Math.min(100, (p - 45) * 6)),
						"rotation_level_pos", ROT[rot], "rotation_level_neg", ROT[rot > 0 ? (int) (Weather.u(id, 21) * (rot + 1)) : 0],
						"rotation_nullrad_pos_meanlat", r4(c.lat() + off), "rotation_nullrad_pos_meanlon", r4(c.lon() + off / cos),
						"rotation_nullrad_neg_meanlat", r4(c.lat() - off), "rotation_nullrad_neg_meanlon", r4(c.lon() - off / cos)));
			}
			if (c.peak() >= 30) {
				double acc = Weather.rain3h(c.lat(), c.lon(), h);
				int level = acc >= 80 ? 4 : acc >= 50 ? 3 : acc >= 30 ? 2 : acc >= 15 ? 1 : 0;
				if (level == 0)
					continue;
				JsonArray poly = new JsonArray();
				double rad = 0.05 + 0.1 * Weather.u(id, 31);
				for (int k = 0; k <= 7; k++) {
					double ang = 2 * Math.PI * (k % 7) / 7, rr = rad * (0.8 + 0.4 * Weather.u(id, 32, k % 7));
					poly.add(obj("lat", r4(c.lat() + rr * Math.sin(ang)), "lon", r4(c.lon() + rr * Math.cos(ang) / cos)));
				}
				floods.add(obj("name", RIVERS[(int) (Weather.u(id, 30) * RIVERS.length)], "warning_level", level, "description",
						String.format(Locale.US, "%.0f mm of rain in the last 3 hours; level %d flood warning.", acc, level), "polygon", poly));
			}
		}
		return obj("lightnings", strikes, "storms", storms, "floods", floods);
	}

	private JsonObject observationData(long t, double[] b) {
		JsonArray obs = new JsonArray();
		for (Report r : reports)
			if (inside(b, r.lat(), r.lon()) && r.timeMillis() >= t - 3 * HOUR && r.timeMillis() <= t + MIN)
				obs.add(obj("report_code", r.code(), "reported_time", ISO_Z.format(Instant.ofEpochMilli(r.timeMillis())), "latitude", r.lat(),
						"longitude", r.lon()));
		double h = Weather.hours(t);
		long n0 = (long) Math.ceil(b[1] * 2), n1 = (long) Math.floor(b[0] * 2);
		long e0 = (long) Math.ceil(b[3] * 2), e1 = (long) Math.floor(b[2] * 2);
		long count = Math.max(0, n1 - n0 + 1) * Math.max(0, e1 - e0 + 1);
		long stride = Math.max(1, (long) Math.ceil(Math.sqrt(count / 200.0)));
		while (((n1 - n0) / stride + 1) * ((e1 - e0) / stride + 1) > 200)
			stride++;
		JsonArray meas = new JsonArray(), air = new JsonArray();
		Weather.Snap snap = new Weather.Snap(h, b[0], b[1], b[2], b[3]);
		int idx = 0;
		for (long a = n0; a <= n1; a += stride)
			for (long e = e0; e <= e1; e += stride, idx++) {
				double lat = a / 2.0, lon = e / 2.0, z = snap.dbz(lat, lon);
				String name = String.format(Locale.US, "Station %.1f/%.1f", lat, lon);
				meas.add(station(name, lat, lon, f1(Weather.temperature(lat, lon, h, z)), f0(Weather.windSpeed(lat, lon, h, z)), f1(Weather.rain(z)),
						f0(Weather.pressure(lat, lon, h, z))));
				if (idx % 2 == 0) {
					double base = 0.6 + 0.4 * Math.sin(lat * 2.1 + lon * 1.7 + h * 0.26) - z / 100, pm10 = Math.max(3, 10 + 25 * base);
					double o3 = 40 + 50 * (0.5 + 0.5 * Math.sin(h * 0.26 + lon / 15)), no2 = Math.max(2, 8 + 30 * Weather.u(a, e, 40) * base);
					air.add(station(name, lat, lon, f0(pm10), f0(pm10 * 0.6), f0(o3), f0(no2)));
				}
			}
		return obj("observations", obs, "measurements", meas, "air_pollution", air);
	}

	private static JsonObject station(String name, double lat, double lon, String... values) {
		JsonArray v = new JsonArray();
		for (String x : values)
			v.add(x);
		return obj("name", name, "lat", lat, "lon", lon, "measurementValues", v);
	}

	private static JsonObject modelData(long t, double[] b, boolean temperature) {
		double h = Weather.hours(t);
		Weather.Snap snap = new Weather.Snap(h, b[0] + 1, b[1] - 1, b[2] + 1, b[3] - 1);
		JsonObject o = new JsonObject();
		if (temperature) {
			int size = 1; // cell size in 0.1°: the smallest giving at most 600 cells
			while ((Math.ceil(b[0] * 10 / size) - Math.floor(b[1] * 10 / size)) * (Math.ceil(b[2] * 10 / size) - Math.floor(b[3] * 10 / size)) > 600)
				size++;
			long y0 = (long) Math.floor(b[1] * 10 / size), y1 = (long) Math.ceil(b[0] * 10 / size);
			long x0 = (long) Math.floor(b[3] * 10 / size), x1 = (long) Math.ceil(b[2] * 10 / size);
			JsonArray polys = new JsonArray(), outlines = new JsonArray();
			for (long r = y0; r < y1; r++)
				for (long c = x0; c < x1; c++) {
					double s = r * size / 10.0, n = (r + 1) * size / 10.0, w = c * size / 10.0, e = (c + 1) * size / 10.0;
					long deg = Math.round(snap.temp((n + s) / 2, (e + w) / 2));
					polys.add(rect(n, s, e, w, deg));
					if (deg == 0)
						outlines.add(rect(n, s, e, w, deg));
				}
			o.add("polygons", polys);
			o.add("outline_polygons", outlines);
		}
		double latres = Math.max(1, Math.ceil((b[0] - b[1]) / 20 * 10 - 1e-9)) / 10;
		double lonres = Math.max(1, Math.ceil((b[2] - b[3]) / 20 * 10 - 1e-9)) / 10;
		double gn = Math.ceil(b[0] / latres - 1e-9) * latres, gw = Math.floor(b[3] / lonres + 1e-9) * lonres;
		int rows = (int) Math.ceil((gn - b[1]) / latres - 1e-9) + 1, cols = (int) Math.ceil((b[2] - gw) / lonres - 1e-9) + 1;
		JsonArray values = new JsonArray();
		for (int r = 0; r < rows; r++) {
			JsonArray row = new JsonArray();
			for (int c = 0; c < cols; c++) {
				double lat = gn - r * latres, lon = gw + c * lonres;
				row.add(temperature ? Math.round(Weather.windDir(lat, lon, h)) : snap.code(lat, lon));
			}
			values.add(row);
		}
		o.add("grid", obj("north", r4(gn), "west", r4(gw), "latres", latres, "lonres", lonres, "values", values));
		o.addProperty("anchor_lat", r4(gn));
		o.addProperty("anchor_lon", r4(gw));
		if (temperature) {
			JsonArray ts = new JsonArray();
			for (Weather.Track tr : Weather.activeTracks(t)) {
				boolean any = false;
				JsonArray pts = new JsonArray();
				for (double[] p : tr.points()) {
					any |= inside(b, p[0], p[1]);
					pts.add(obj("lat", r4(p[0]), "lon", r4(p[1]), "unixtime", (long) p[2], "ws10m", r1(p[3])));
				}
				if (any)
					ts.add(obj("stormname", tr.name(), "points", pts));
			}
			o.add("tropical_storms", ts);
		}
		return o;
	}

	private static JsonObject rect(double n, double s, double e, double w, long deg) {
		JsonArray la = new JsonArray(), lo = new JsonArray();
		for (double v : new double[] { s, n, n, s })
			la.add(r4(v));
		for (double v : new double[] { w, w, e, e })
			lo.add(r4(v));
		int[] col = Weather.tempColor(deg);
		return obj("lat", la, "lon", lo, "north", r4(n), "south", r4(s), "east", r4(e), "west", r4(w), "red", Math.round(col[0] / 0.255) / 1000.0,
				"green", Math.round(col[1] / 0.255) / 1000.0, "blue", Math.round(col[2] / 0.255) / 1000.0, "legend", deg + " °C");
	}

	// ---- 5. report ----
	private void report(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readNBytes(65536);
		Map<String, String> f = params(new String(body, StandardCharsets.UTF_8).trim());
		reports.add(new Report(num(f, "lat"), num(f, "lon"), f.get("code"), f.get("udid"), System.currentTimeMillis()));
		send(ex, 200, "text/plain; charset=utf-8", "ok".getBytes(StandardCharsets.UTF_8));
	}

	// ---- 6. variants ----
	private static JsonObject variants(Map<String, String> q) {
		String layer = q.get("layer");
		long t = time(q.get("time"));
		double lat = num(q, "lat"), lon = num(q, "lon"), h = Weather.hours(t);
		double z = Weather.at(lat, lon, h).dbz(lat, lon);
		boolean temp = layer.equals("TMP2m");
		double base = temp ? Weather.temperature(lat, lon, h, z) + 273.15 : Weather.rain(z);
		JsonArray m = new JsonArray();
		long key = Weather.hash(Double.doubleToLongBits(lat), Double.doubleToLongBits(lon), t, layer.hashCode());
		for (int k = 0; k < 20; k++) {
			double v = base + 1.5 * Weather.normal(key, k);
			m.add(Math.round((temp ? v : Math.max(0, v)) * 100) / 100.0);
		}
		return obj("members", m);
	}

	// ---- 7. summary ----
	private static JsonObject summary(Map<String, String> q) {
		double lat = num(q, "lat"), lon = num(q, "lon");
		long t0 = floor(System.currentTimeMillis(), HOUR);
		JsonArray steps = new JsonArray();
		for (int k = 0; k < 24; k++) {
			long t = t0 + k * HOUR;
			double h = Weather.hours(t);
			Weather.Snap s = Weather.at(lat, lon, h);
			double z = s.dbz(lat, lon);
			steps.add(obj("time", iso(t), "temperature", r1(Weather.temperature(lat, lon, h, z)), "precipitation", r1(Weather.rain(z)),
					"wind_speed", Math.round(Weather.windSpeed(lat, lon, h, z)), "wind_direction", Math.round(Weather.windDir(lat, lon, h)),
					"weather_code", s.code(lat, lon)));
		}
		return obj("latitude", lat, "longitude", lon, "steps", steps);
	}

	// ---- 8. messages ----
	/** /messages/LANG/android/APP/messages.txt: that file under the messages folder, less its "#!" lines. */
	private String messages(String rawPath) throws Status, IOException {
		String[] parts = rawPath.split("/");
		Path file = messagesRoot.resolve(parts[2]).resolve(parts[4]).resolve("messages.txt");
		if (!Files.isRegularFile(file))
			throw new Status(404, "no messages");
		StringBuilder sb = new StringBuilder();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
			if (!line.startsWith("#!"))
				sb.append(line).append('\n');
		if (sb.toString().isBlank())
			throw new Status(404, "no messages");
		return sb.toString();
	}
}
