// Part of the stand-in for the radar data server (see RadarServer): the one shared, computed
// weather model behind every answer. Deterministic and continuous in space and time; nothing
// is stored, no random generator state is kept - every value comes from a hash of lattice
// indices and time.
package stubserver;

import java.util.*;

final class Weather {
	static final long EPOCH = 1577836800000L; // zero of model time: 2020-01-01T00:00Z
	static final double DY = 0.7, DX = 1.0; // lattice of storm cells in the moving frame, degrees
	static final double LIFE = 2.5; // life cycle of a cell, hours
	static final double REACH = 1.05; // how far a cell can reach, degrees (3 x the largest radius)
	/** Steering wind 40 km/h from the south-west: motion in degrees per hour (lon as at 45°N). */
	static final double STEER_KMH = 40, STEER_FROM = 225;
	static final double VLAT = STEER_KMH / Math.sqrt(2) / 111.2, VLON = STEER_KMH / Math.sqrt(2) / (111.2 * Math.cos(Math.toRadians(45)));

	// ---- hashing ----
	static long mix(long z) {
		z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
		z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
		return z ^ (z >>> 31);
	}

	static long hash(long... parts) {
		long h = 0x9e3779b97f4a7c15L;
		for (long p : parts)
			h = mix(h ^ mix(p + 0x632be59bd9b4e019L));
		return h;
	}

	/** Uniform in [0,1) from the parts. */
	static double u(long... parts) { return (hash(parts) >>> 11) * 0x1.0p-53; }

	/** Standard normal from the parts (Box-Muller on two hashes). */
	static double normal(long... parts) {
		return Math.sqrt(-2 * Math.log(Math.max(1e-12, u(parts)))) * Math.cos(2 * Math.PI * u(hash(parts), 77));
	}

	static double hours(long millis) { return (millis - EPOCH) / 3.6e6; }

	// ---- storm cells ----
	/** One storm cell at one time: lattice identity (i, j, generation g), centre, peak dBZ, radius. */
	record Cell(long i, long j, long g, double lat, double lon, double peak, double r) {
		long id() { return hash(i, j, g); }
	}

	/** The cell of lattice place (i, j) at model hour h, or null when there is none. */
	static Cell cell(long i, long j, double h) {
		double s = h / LIFE + u(i, j, 1);
		long g = (long) Math.floor(s);
		double frac = s - g;
		double u0 = u(i, j, g, 2);
		if (u0 < 0.35)
			return null;
		double peakMax = 20 + 45 * Math.pow((u0 - 0.35) / 0.65, 1.5);
		double env = Math.sin(Math.PI * frac);
		double peak = peakMax * env * env;
		if (peak < 0.5)
			return null;
		double fy = (i + u(i, j, g, 3)) * DY, fx = (j + u(i, j, g, 4)) * DX;
		return new Cell(i, j, g, fy + VLAT * h, fx + VLON * h, peak, 0.1 + 0.25 * u(i, j, g, 5));
	}

	/** The cells near a box at one time, on an array indexed by lattice place, for fast lookup. */
	static final class Snap {
		final double h;
		final long i0, j0;
		final int ni, nj;
		final Cell[] cells;
		final double lonReach;

		Snap(double h, double north, double south, double east, double west) {
			this.h = h;
			double maxLat = Math.min(89, Math.max(Math.abs(north), Math.abs(south)) + REACH);
			lonReach = REACH / Math.max(0.2, Math.cos(Math.toRadians(maxLat)));
			i0 = (long) Math.floor((south - REACH - VLAT * h) / DY);
			j0 = (long) Math.floor((west - lonReach - VLON * h) / DX);
			ni = (int) ((long) Math.floor((north + REACH - VLAT * h) / DY) - i0 + 1);
			nj = (int) ((long) Math.floor((east + lonReach - VLON * h) / DX) - j0 + 1);
			cells = new Cell[ni * nj];
			for (int a = 0; a < ni; a++)
				for (int b = 0; b < nj; b++)
					cells[a * nj + b] = cell(i0 + a, j0 + b, h);
		}

		List<Cell> all() { return Arrays.stream(cells).filter(Objects::nonNull).toList(); }

		/** Reflectivity (dBZ, 0 where no cell); smooth = wider, weaker version used for clouds. */
		double field(double lat, double lon, boolean smooth) {
			double fy = lat - VLAT * h, fx = lon - VLON * h;
			int a0 = (int) Math.max(0, (long) Math.floor((fy - REACH) / DY) - i0);
			int a1 = (int) Math.min(ni - 1, (long) Math.floor((fy + REACH) / DY) - i0);
			int b0 = (int) Math.max(0, (long) Math.floor((fx - lonReach) / DX) - j0);
			int b1 = (int) Math.min(nj - 1, (long) Math.floor((fx + lonReach) / DX) - j0);
			double cos = Math.cos(Math.toRadians(lat)), best = 0;
			for (int a = a0; a <= a1; a++)
				for (int b = b0; b <= b1; b++) {
					Cell c = cells[a * nj + b];
					if (c == null)
						continue;
					double dy = lat - c.lat, dx = (lon - c.lon) * cos, d2 = dy * dy + dx * dx;
					double r = smooth ? 1.5 * c.r : c.r;
					if (d2 > 9 * r * r)
						continue;
					double v = (smooth ? Math.min(1, c.peak / 35) : c.peak) * Math.exp(-d2 / (r * r));
					if (v > best)
						best = v;
				}
			return best;
		}

		double dbz(double lat, double lon) { return field(lat, lon, false); }

		/** Cloud cover 0..1: smoothed reflectivity plus a slow large-scale pattern. */
		double cloud(double lat, double lon) {
			double ls = 0.5 + 0.5 * Math.sin(lat * 0.5 + h * 0.04) * Math.sin(lon * 0.4 - h * 0.03);
			return Math.max(0, Math.min(1, Math.max(field(lat, lon, true), 0.9 * ls - 0.1)));
		}

		double temp(double lat, double lon) { return temperature(lat, lon, h, dbz(lat, lon)); }

		int code(double lat, double lon) {
			double z = dbz(lat, lon);
			return weatherCode(z, temperature(lat, lon, h, z), cloud(lat, lon));
		}
	}

	/** A snapshot just large enough for questions about one point. */
	static Snap at(double lat, double lon, double h) { return new Snap(h, lat, lat, lon, lon); }

	// ---- derived fields ----
	/** Rain rate mm/h from dBZ by Z = 200 R^1.6. */
	static double rain(double dbz) { return dbz < 5 ? 0 : Math.pow(Math.pow(10, dbz / 10) / 200, 1 / 1.6); }

	static double temperature(double lat, double lon, double h, double dbz) {
		double utcHour = ((h % 24) + 24) % 24; // EPOCH is midnight UTC
		double solar = ((utcHour + lon / 15) % 24 + 24) % 24;
		return 15 - 0.65 * (lat - 45) * 1.1 + 6 * Math.sin(2 * Math.PI * (solar - 9) / 24) - dbz / 15;
	}

	static double windSpeed(double lat, double lon, double h, double dbz) {
		return Math.max(0, STEER_KMH + 8 * Math.sin(lat * 1.3 + h * 0.2) + 6 * Math.cos(lon * 0.9 - h * 0.15) + dbz / 3);
	}

	/** Where the wind comes from, degrees 0..360. */
	static double windDir(double lat, double lon, double h) {
		double d = STEER_FROM + 25 * Math.sin(lon * 0.7 + h * 0.1) + 15 * Math.cos(lat * 1.1 - h * 0.05);
		return ((d % 360) + 360) % 360;
	}

	static double pressure(double lat, double lon, double h, double dbz) {
		return 1013 + 10 * Math.sin(lat * 0.4 + h * 0.03) * Math.cos(lon * 0.3) - dbz / 8;
	}

	/** 0 none, 45 fog, 61/63/65 rain, 71/73 snow, 95 thunderstorm. */
	static int weatherCode(double dbz, double temp, double cloud) {
		if (dbz >= 15)
			return dbz >= 45 ? 95 : temp < 1 ? (dbz < 30 ? 71 : 73) : dbz < 25 ? 61 : dbz < 35 ? 63 : 65;
		return cloud > 0.7 && temp < 6 ? 45 : 0;
	}

	/** Rain accumulated at a point over the 3 hours up to h, mm (15-minute samples). */
	static double rain3h(double lat, double lon, double h) {
		double sum = 0;
		for (int k = 0; k <= 12; k++) {
			double w = (k == 0 || k == 12) ? 0.125 : 0.25;
			sum += w * rain(at(lat, lon, h - k * 0.25).dbz(lat, lon));
		}
		return sum;
	}

	// ---- colour scales (r, g, b, a 0..255) ----
	private static final double[][] RADAR = { { 5, 150, 210, 255 }, { 15, 80, 160, 255 }, { 20, 0, 200, 0 }, { 30, 0, 140, 0 },
			{ 35, 255, 255, 0 }, { 40, 255, 170, 0 }, { 45, 255, 60, 0 }, { 50, 200, 0, 0 }, { 55, 255, 0, 255 }, { 60, 160, 0, 200 },
			{ 65, 255, 255, 255 } };
	private static final double[][] HAIL = { { 50, 255, 255, 150 }, { 55, 255, 180, 0 }, { 60, 255, 0, 120 }, { 65, 150, 0, 90 } };
	private static final double[][] TEMP = { { -30, 230, 200, 255 }, { -20, 150, 0, 200 }, { -10, 40, 60, 230 }, { 0, 120, 220, 255 },
			{ 10, 40, 180, 60 }, { 20, 250, 230, 40 }, { 30, 240, 60, 20 }, { 40, 120, 0, 0 } };

	private static int[] scale(double[][] s, double v, int alpha) {
		int k = 1;
		while (k < s.length - 1 && v >= s[k][0])
			k++;
		double f = Math.max(0, Math.min(1, (v - s[k - 1][0]) / (s[k][0] - s[k - 1][0])));
		int[] c = { 0, 0, 0, alpha };
		for (int m = 0; m < 3; m++)
			c[m] = (int) Math.round(s[k - 1][m + 1] + f * (s[k][m + 1] - s[k - 1][m + 1]));
		return c;
	}

	static final int[] CLEAR = { 0, 0, 0, 0 };

	static int[] radarColor(double dbz) { return dbz < 5 ? CLEAR : scale(RADAR, dbz, 210); }

	static int[] hailColor(double dbz) { return dbz < 50 ? CLEAR : scale(HAIL, dbz, 230); }

	static int[] tempColor(double t) { return scale(TEMP, t, 170); }

	static int[] cloudColor(double cloud, boolean vis) {
		if (cloud < 0.15)
			return CLEAR;
		int a = (int) Math.round(40 + 200 * (cloud - 0.15) / 0.85);
		if (vis)
			return new int[] { 255, 255, 255, a };
		int g = (int) Math.round(130 + 125 * cloud);
		return new int[] { g, g, g, a };
	}

	private static final int[] CODES = { 45, 61, 63, 65, 71, 73, 95 };
	private static final int[][] CODE_RGBA = { { 170, 170, 170, 160 }, { 150, 230, 150, 180 }, { 60, 190, 60, 190 }, { 0, 120, 0, 200 },
			{ 170, 210, 255, 180 }, { 70, 120, 255, 200 }, { 230, 30, 30, 210 } };

	static int[] codeColor(int code) {
		for (int k = 0; k < CODES.length; k++)
			if (CODES[k] == code)
				return CODE_RGBA[k];
		return CLEAR;
	}

	// ---- tropical storms ----
	static final String[] STORM_NAMES = { "ALBA", "BRUNO", "CELIA", "DARIO", "ELSA", "FABIO", "GRETA", "HUGO", "INES", "JONAS" };
	static final long PERIOD = 10L * 86400000L;

	/** One tropical storm track: name and points (lat, lon, unix seconds, ws10m). */
	record Track(String name, List<double[]> points) {
	}

	/** Storms of period p: storm 0 spans the whole period (and a day either side), others are shorter. */
	static List<Track> tracks(long p) {
		List<Track> list = new ArrayList<>();
		int n = 1 + (int) (u(p, 900) * 3);
		for (int k = 0; k < n; k++) {
			String name = STORM_NAMES[(int) Math.floorMod(p * 3 + k, (long) STORM_NAMES.length)];
			long ph = hash(name.hashCode(), p);
			long start = p * PERIOD + (k == 0 ? -86400000L : (long) (u(ph, 1) * 5) * 86400000L);
			int steps = k == 0 ? 48 : 20 + (int) (u(ph, 2) * 13);
			double lat0 = 12 + 6 * u(ph, 3), lon0 = -45 + 15 * u(ph, 4), west = 20 + 15 * u(ph, 5);
			double sr = 0.5 + 0.2 * u(ph, 6), wmax = 35 + 35 * u(ph, 7);
			Track t = new Track(name + "_0", new ArrayList<>());
			for (int s = 0; s <= steps; s++) {
				double f = (double) s / steps, q = f / sr;
				double lat = Math.min(30, lat0 + (29.5 - lat0) * Math.pow(f, 1.3));
				double lon = Math.max(-80, Math.min(-30, lon0 - west * (2 * q - q * q)));
				double ws = 15 + (wmax - 15) * Math.sin(Math.PI * f);
				t.points.add(new double[] { lat, lon, (start + s * 6 * 3600000L) / 1000, ws });
			}
			list.add(t);
		}
		return list;
	}

	/** Storms active at time t (millis): those of t's period and the one before whose track spans t. */
	static List<Track> activeTracks(long t) {
		long p = Math.floorDiv(t, PERIOD);
		List<Track> out = new ArrayList<>();
		for (long q = p - 1; q <= p; q++)
			for (Track tr : tracks(q)) {
				double s = tr.points.get(0)[2] * 1000, e = tr.points.get(tr.points.size() - 1)[2] * 1000;
				if (s <= t && t <= e)
					out.add(tr);
			}
		return out;
	}
}
