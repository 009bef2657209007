package com.ralsaria.pflotsh.library_a;

/** One point of a flood warning area's outline. */
public class FloodPolygon {
	/**
	 * Named like the JSON keys lat and lon, which Gson maps by name.
	 */
	public double lat, lon;
}
