package com.ralsaria.pflotsh.library_a;

import android.util.Log;

/** Debug logging of load progress. */
public class DebugLog {
	public static void log(String tag, String message) {
		// Logged at debug level; the tag groups the messages in logcat.
		Log.d(tag, message);
	}
}
