package com.ralsaria.pflotsh.library_a;

/**
 * A filled area of a model layer: its outline, bounding box, fill colour (0..1) and legend text,
 * which starts with the value it stands for ("12 °C", "-4 to -2 °C").
 */
public class Polygon {
	public double[] lat, lon;
	public double north, south, east, west;
	public double red, green, blue;
	public String legend;

	/** The lowest class of precipitation-like layers (value 0) is background and not drawn. */
	public boolean isBackground(String layerName) {
		// TMP layers never count as background. "-4 to -2 °C" parses as -4, so it is background,
		// and a non-numeric first word throws NumberFormatException.
		return !layerName.startsWith("TMP") && legend != null && Double.parseDouble(legend.split(" ")[0]) <= 0;
	}

	/** A member's raw value in the layer's display unit: temperatures come in Kelvin. */
	public double getValue(double member, String layerName) {
		if (!layerName.startsWith("TMP")) return member;
		double celsius = member - 273.15;
		// For example, 293.15 K gives 20 °C, or 68 °F when metric units are off.
		return Utils.metricUnits ? celsius : celsius * 9 / 5 + 32;
	}

	/** Whether the point lies inside the outline (even-odd rule). */
	public boolean contains(double pointLat, double pointLon) {
		boolean inside = false;
		for (int i = 0, j = lat.length - 1; i < lat.length; j = i++) {
			// Ray casting. The != test skips horizontal edges, so the division never has a zero
			// divisor. lat and lon must have the same length.
			if ((lat[i] > pointLat) != (lat[j] > pointLat)
					&& pointLon < (lon[j] - lon[i]) * (pointLat - lat[i]) / (lat[j] - lat[i]) + lon[i])
				inside = !inside;
		}
		return inside;
	}
}
