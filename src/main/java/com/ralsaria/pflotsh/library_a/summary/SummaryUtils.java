package com.ralsaria.pflotsh.library_a.summary;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class SummaryUtils {
	/**
	 * Parses s with the given pattern in UTC; null when s is null or does not parse.
	 */
	static Calendar parseUTC(String s, String pattern) {
		if (s == null) return null;
		// A new format on every call, so no SimpleDateFormat is shared between threads.
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Out-of-range fields such as month 13 fail instead of rolling over. Text after the
		// pattern, such as a zone suffix, is still ignored.
		format.setLenient(false);
		try {
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			calendar.setTime(format.parse(s));
			return calendar;
		} catch (ParseException e) {
			return null;
		}
	}

	public static Calendar getCalendarFromISOTimeStamp(String s) {
		// The string has no zone; it is always read as UTC.
		return parseUTC(s, "yyyy-MM-dd'T'HH:mm:ss");
	}
}
