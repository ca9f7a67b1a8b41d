package com.lanvalio.sketch.lib.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
	public String getCurrentTime(String pattern) {
		return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date());
	}

	public String getDate(String value, String fromPattern, String toPattern) {
		try {
			return new SimpleDateFormat(toPattern, Locale.ENGLISH).format(new SimpleDateFormat(fromPattern, Locale.ENGLISH).parse(value));
		} catch (ParseException e) {
			return value;
		}
	}

	/**
	 * The server keeps its times in GMT; shown in the device's time zone, in the same pattern.
	 */
	public String convertGmtToLocal(String time, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			Date date = format.parse(time);
			format.setTimeZone(TimeZone.getDefault());
			return format.format(date);
		} catch (ParseException e) {
			return time;
		}
	}
}
