/*
 * Parses and formats dates through a shared cache of SimpleDateFormat instances keyed by pattern,
 * and compares dates by calendar day. The cache is a synchronized map pre-filled with two patterns
 * and grows with every new pattern requested; callers always receive a clone, so the cached
 * instances are never used directly. Day comparisons use the default time zone and calendar, and
 * the relative checks shift the current time by whole days before comparing.
 */
package fad.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility-Klasse für den Umgang mit Datumsangaben.
 * 
 */
@Deprecated
public class DateUtil {

	private static Map<String, SimpleDateFormat> formatters = new HashMap<String, SimpleDateFormat>();

	static {
		// Wrapping happens before the first put, so every access goes through the synchronized
		// view.
		formatters = Collections.synchronizedMap(formatters);
		formatters.put("yyyy-MM-dd", new SimpleDateFormat("yyyy-MM-dd"));
		formatters.put("dd.MM.yyyy", new SimpleDateFormat("dd.MM.yyyy"));
	}

	public static Date parseDate(String fmt, String date) throws ParseException {
		// Surrounding whitespace is removed first; SimpleDateFormat.parse throws ParseException
		// itself when no date can be read from the start of the string, and a null date fails on
		// trim.
		Date d = getFormatter(fmt).parse(date.trim());
		if (null == d) throw new ParseException("Parsen eines Datums: " + date + " mittels Format " + fmt + " schlug fehl. ", 0);
		return d;
	}

	public static boolean isTwoDaysAgo(final Date date) {
		// Shifts the current time by -2 days and then compares only the calendar day, so the time
		// of day in date does not matter.
		long d = fad.swingXt.calendar.DateUtil.icrementDay(System.currentTimeMillis(), -2);
		final Date dateBeforeTwoDays = new Date(d);
		final Date dateCheck = date;
		return isSameDay(dateBeforeTwoDays, dateCheck);
	}

	public static boolean isTomorrow(final Date date) {
		long d = fad.swingXt.calendar.DateUtil.icrementDay(System.currentTimeMillis(), 1);
		final Date dateAfterOneDay = new Date(d);
		final Date dateCheck = date;
		return isSameDay(dateAfterOneDay, dateCheck);
	}

	public static boolean isYesterday(final Date date) {
		long d = fad.swingXt.calendar.DateUtil.icrementDay(System.currentTimeMillis(), -1);
		final Date dateBeforeOneDay = new Date(d);
		final Date dateCheck = date;
		return isSameDay(dateBeforeOneDay, dateCheck);
	}

	public static boolean isSameDay(final Date date1, final Date date2) {
		if (date1 == null || date2 == null) { throw new IllegalArgumentException("The dates must not be null"); }

		final Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		final Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);

		return isSameDay(cal1, cal2);
	}

	public static boolean isSameDay(final Calendar cal1, final Calendar cal2) {
		if (cal1 == null || cal2 == null) { throw new IllegalArgumentException("The dates must not be null"); }
		// Era is compared too, so the same year number on both sides of the common era does not
		// match.
		return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
	}

	public static SimpleDateFormat getFormatter(String fmt) {
		SimpleDateFormat formatter = formatters.get(fmt);
		if (formatter == null) {
			formatter = new SimpleDateFormat(fmt);
			formatters.put(fmt, formatter);
		}
		// Each caller gets its own copy, since SimpleDateFormat keeps mutable state while parsing
		// and formatting.
		return (SimpleDateFormat) formatter.clone();
	}

	public static Date parseDate(String fmt, String value, String cname, String fname) throws IllegalArgumentException {
		Date dt = null;
		try {
			dt = parseDate(fmt, value);
		} catch (ParseException pe) {
			// The message names the caller as cname::fname together with the trimmed input.
			throw new IllegalArgumentException(cname + "::" + fname + "(" + value.trim() + "): Fehler beim Parsen des Datums!\n" + pe.getMessage());
		}
		return dt;
	}

	public static String formatZeit(String fmt, Date d) {
		// Null yields an empty string rather than an exception.
		if (d == null) return "";
		return getFormatter(fmt).format(d);
	}

	/**
	 * Determines if the specified year is a leap year by examining the given year's divisibility by four, nonevenly divisible by one hundred, and divisible by four hundred
	 * 
	 * @param y A y value
	 * @return true if year is a leap year, otherwise false
	 */
	public static final boolean isLeapYear(final int y) {
		// && binds tighter than ||, so this reads (divisible by 4 and not by 100) or divisible by
		// 400. Example: 8 is a leap year, 100 is not, 400 is.
		return y % 4 == 0 && y % 100 != 0 || y % 400 == 0;
	}

}
