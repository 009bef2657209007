package com.ralsaria.pflotsh.library_a;

public abstract class AppStyles {
	/**
	 * Resource id of the settings screen's preference XML.
	 */
	public static int preferenceScreen = R.xml.preferences;
}
