package com.ralsaria.pflotsh.library_a;

public abstract class AppStyles {
	/**
	 * Resource id of the theme applied by default; kept as a raw integer.
	 */
	public static int defaultTheme = 2132082689;
}
