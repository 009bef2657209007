package com.ralsaria.pflotsh.library_a;

/**
 * A weather station's measurement; measurementValues holds temperature, wind, precipitation and
 * pressure as text, in the order of the measurement-type setting.
 */
public class Measurement {
	public String name;
	public double lat, lon;
	public String[] measurementValues;

	/** The value of that type, or null when the station has none. */
	public String getValue(int type) {
		// A null array and an out-of-range type both give null, so callers need no index check.
		if (measurementValues == null || type < 0 || type >= measurementValues.length) return null;
		return measurementValues[type];
	}
}
