package com.ralsaria.pflotsh.library_a;

/** A tropical storm's track: its name ("NAME_member") and its points in time order. */
public class TropicalStorm {
	public String stormname;
	public Point[] points;

	/** A track point: position, time (unix seconds) and 10 m wind speed (m/s). */
	public static class Point {
		public double lat, lon, ws10m;
		public long unixtime;
	}

	@Override
	public String toString() {
		// Adapters that print items with toString show just the name.
		return stormname;
	}
}
