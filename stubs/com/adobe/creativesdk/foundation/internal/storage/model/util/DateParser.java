/* Stand-in for the Adobe Creative SDK's date parser (the SDK can't be had): ISO 8601 in UTC, null if unreadable. */
package com.adobe.creativesdk.foundation.internal.storage.model.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateParser {

	private DateParser() {
	}

	public static Date parseDate(String date) {
		if (date == null) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(date);
		} catch (ParseException e) {
			return null;
		}
	}
}
