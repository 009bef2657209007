package com.ralsaria.pflotsh.library_a;

/**
 * A stored favorite as kept in the preferences' JSON: a place and zoom, a time (epoch ms, 0 = none)
 * and a layer type (null = none).
 */
public class Favorite {
	public String name;
	public double latitude;
	public double longitude;
	public float zoom;
	/**
	 * Epoch milliseconds; 0 is reserved to mean no time.
	 */
	public long timestamp;
	public String imageType;
}
