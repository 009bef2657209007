package com.ralsaria.pflotsh.library_a;

/**
 * A regular lat/lon grid of values (wind directions in degrees or weather codes), rows from north
 * to south and columns from west to east; -1 marks a cell without data.
 */
public class Grid {
	public double north, west, latres, lonres;
	public double[][] values;

	/** The value of the cell holding that point, or -1 outside the grid. */
	public double getVal(double lat, double lon) {
		// Rounds to the nearest cell: north 55, latres 0.25 and lat 54.6 give 1.6, so row 2.
		// Ragged rows are checked row by row.
		int row = (int) Math.round((north - lat) / latres);
		int col = (int) Math.round((lon - west) / lonres);
		if (values == null || row < 0 || row >= values.length || col < 0 || col >= values[row].length) return -1;
		return values[row][col];
	}
}
