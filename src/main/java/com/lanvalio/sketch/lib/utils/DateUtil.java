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

	public long parseToMillis(String value, String pattern) {
		try {
			return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(value).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	public long getCurrentMillis() {
		return System.currentTimeMillis();
	}

	public String format(long millis, String pattern) {
		return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(millis));
	}

	/** Whole days from now until the given time; negative once it has passed. */
	public int daysUntil(String value, String pattern) {
		return (int) ((parseToMillis(value, pattern) - getCurrentMillis()) / (24L * 60 * 60 * 1000));
	}
}
