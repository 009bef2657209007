package com.ralsaria.pflotsh.library_a;

/** A flood warning area: its outline, warning level (1 to 4), river or region name and text. */
public class Flood {
	public String name, description;
	/**
	 * Snake_case as in the server's JSON, because Gson fills fields by name.
	 */
	public int warning_level;
	public FloodPolygon[] polygon;
}
