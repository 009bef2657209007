package com.ralsaria.pflotsh.library_a;

/**
 * A user's weather report: its code (see the obs_ strings), position and time
 * ("yyyy-MM-ddTHH:mm:ss.SSSZ"-like, UTC; the last five characters are dropped when read).
 */
public class Observation {
	/**
	 * Snake_case names are the server's JSON keys, which Gson reads.
	 */
	public String report_code, reported_time;
	public double latitude, longitude;
}
