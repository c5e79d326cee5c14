package fad.swingXt.calendar;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

/**
 * Day arithmetic for the calendar, beside the date formatting and parsing of fad.util.DateUtil,
 * which it extends. Days are calendar days of the default time zone.
 */
public class DateUtil extends fad.util.DateUtil {

	private static LocalDate local_date(long millis) {
		return java.time.Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	/**
	 * The time moved by the number of days (back when negative), keeping the time of day.
	 */
	public static long icrementDay(long millis, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal.getTimeInMillis();
	}

	/**
	 * Number of day boundaries from the first time to the second: 1 from any time of one day to
	 * any time of the next, negative when the second lies before.
	 */
	public static long diffDayPeriods(long from, long to) {
		return local_date(to).toEpochDay() - local_date(from).toEpochDay();
	}

	public static long diffDayPeriods(Calendar from, Calendar to) {
		return diffDayPeriods(from.getTimeInMillis(), to.getTimeInMillis());
	}

	/**
	 * Full years from the birthday until today; null without a birthday.
	 */
	public static Integer getAge(Date birthday) {
		if (birthday == null) {
			return null;
		}
		return Period.between(local_date(birthday.getTime()), LocalDate.now()).getYears();
	}

	/**
	 * A duration for display: "42 Sek.", "3 Min. 5 Sek." or "2 Std. 10 Min.".
	 */
	public static String secondsToDisplayValue(long seconds) {
		if (seconds < 0) {
			seconds = 0;
		}
		long hours = seconds / 3600;
		long minutes = (seconds % 3600) / 60;
		long secs = seconds % 60;
		if (hours > 0) {
			return hours + " Std. " + minutes + " Min.";
		}
		if (minutes > 0) {
			return minutes + " Min. " + secs + " Sek.";
		}
		return secs + " Sek.";
	}
}
