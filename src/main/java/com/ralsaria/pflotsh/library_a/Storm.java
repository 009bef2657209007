package com.ralsaria.pflotsh.library_a;

/**
 * A storm cell: centre, second point (radius and icon), forecast position, intensity, rotation and
 * the values the detail screen lists.
 */
public class Storm {
	/**
	 * Plain data with no checks. hail_probability is the only whole number; intensity and rotation
	 * levels stay as text.
	 */
	public double lat, lon, lat_p2, lon_p2, forecast_lat, forecast_lon;
	public String intensity;
	public String rotation_level_pos, rotation_level_neg;
	public double rotation_nullrad_pos_meanlat, rotation_nullrad_pos_meanlon;
	public double rotation_nullrad_neg_meanlat, rotation_nullrad_neg_meanlon;
	public double max_dbz, top_height, speed, direction;
	public int hail_probability;
}
