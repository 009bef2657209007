package com.ralsaria.pflotsh.library_a;

/**
 * One lightning strike as the server sends it: position, type t (1 = ground, else cloud), current a
 * in kA, age class c (0 = newest) and time d ("yyyyMMdd HH:mm:ss", UTC).
 */
public class Lightning {
	/**
	 * The one-letter names are the server's JSON keys. x and y are transient, so Gson skips them.
	 */
	public double lat, lon, a;
	public int t, c;
	public String d;
	/** Screen position, filled while drawing. */
	transient double x, y;

	@Override
	public String toString() {
		return d + " " + lat + "/" + lon + " " + a + "kA t=" + t;
	}
}
