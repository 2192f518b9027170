/*
 * Converts between millisecond timestamps and "yyyy-MM-dd" or "yyyy-MM-dd HH:mm" strings, chosen
 * by the showTime flag, in the default time zone. CustomDatePicker parses its initial value with
 * str2Long.
 */
package com.torderia.utils.widget.datepicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 日期与时间戳（毫秒）互转
 */
public class DateFormatUtils {

	private static final String DATE_PATTERN = "yyyy-MM-dd";
	private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm";

	public static String long2Str(long timestamp, boolean showTime) {
		// A new formatter per call, so calls from different threads share no formatter.
		return new SimpleDateFormat(showTime ? DATE_TIME_PATTERN : DATE_PATTERN, Locale.CHINA).format(timestamp);
	}

	/**
	 * 无法解析时返回-1
	 */
	public static long str2Long(String dateStr, boolean showTime) {
		try {
			// "2020-03-15" with showTime false parses to local midnight of that day; with showTime
			// true the same string fails and gives -1.
			return new SimpleDateFormat(showTime ? DATE_TIME_PATTERN : DATE_PATTERN, Locale.CHINA).parse(dateStr).getTime();
		} catch (ParseException e) {
			return -1;
		}
	}
}
