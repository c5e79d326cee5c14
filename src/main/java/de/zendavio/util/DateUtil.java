/*
 * Static date helpers: comparing calendar fields, counting whole years, parsing and formatting
 * with SimpleDateFormat, and validating day, month, hour and minute input. Each method builds its
 * own Calendar or formatter from the default time zone and locale, so calls share no state.
 * Validation failures surface as exceptions carrying German messages that include the rejected
 * input.
 */
package de.zendavio.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	/**
	 * Counts completed years between two dates given in either order; null on either side gives 0.
	 * Example: 15 Mar 2000 and 14 Mar 2010 give 2010-2000=10, then minus one because the later day
	 * falls before the anniversary, so 9.
	 */
	public final static int differenceInYears(Date d1, Date d2) {
		if(d1 == null || d2 == null) {
			return 0;
		}
		// The swap makes d1 the earlier date, so the field differences below are not taken
		// backwards.
		if(d2.before(d1)) {
			Date tmp = d2;
			d2 = d1;
			d1 = tmp;
		}
		Calendar ca= Calendar.getInstance();
		ca.setTime(d1);
		int day1=ca.get(Calendar.DAY_OF_MONTH);
		int month1=ca.get(Calendar.MONTH);
		int year1=ca.get(Calendar.YEAR);
		ca.setTime(d2);
		int day2=ca.get(Calendar.DAY_OF_MONTH);
		int month2=ca.get(Calendar.MONTH);
		int year2=ca.get(Calendar.YEAR);
		int diff=year2-year1;
		if(month2 < month1) {
			diff--;
		} else if (month2 == month1 && day2 < day1) {
			diff--;
		}
		
		if(diff < 0) {
			return 0;
		}
		return diff;
		
	}

	public static Date parseDate(String aFormatString, String aDateText) throws ParseException {
		SimpleDateFormat  myDateFormat = new SimpleDateFormat(aFormatString);
		java.util.Date myDate = null;
		ParsePosition p = new ParsePosition(0);
		// The ParsePosition form of parse returns null instead of throwing and records the failing
		// offset in the position; that error index is passed on as the exception's offset.
		myDate = myDateFormat.parse(aDateText.trim(), p);
		if (myDate == null)
			throw new ParseException("Parsen eines Datums: " + aDateText + " mittels Format " + aFormatString 
								+ " schlug an Stelle " + p.toString() + " fehl!", p.getErrorIndex());
		return myDate;
	}
		
	/**
	 * Same parse, but reports failure as an unchecked IllegalArgumentException prefixed with the
	 * caller-supplied class and method names and the trimmed input.
	 */
	public static Date parseDate(String aFormatString, String aDateText, String aClass, String aMethodName) throws IllegalArgumentException {
	    Date myDate = null;
		try {
		    myDate = parseDate(aFormatString,aDateText);
		} catch (ParseException e) {
			throw new IllegalArgumentException(aClass + "::" + aMethodName + "(" + aDateText.trim() + "): Fehler beim Parsen des Datums!\n" +
			        e.getMessage());
		}
		return myDate;
	}

	static public String format(String aFormatString, Date aDate) {
	  // A null date formats to an empty string rather than throwing.
	  if (aDate == null) 
	    return "";
	  // A fresh formatter is created on each call because SimpleDateFormat instances hold mutable
	  // state and cannot be shared across threads.
	  SimpleDateFormat  myDateFormat = new SimpleDateFormat(aFormatString);
	  return myDateFormat.format(aDate);
	}
	/**
	 * True when both dates fall on the same calendar day in the default time zone, whatever the
	 * time of day; both arguments must be non-null.
	 */
	static public final boolean sameYearAndMonthAndDay(Date d1, Date d2) 
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(d1);
		int year1 = calendar.get(Calendar.YEAR);
		int month1 = calendar.get(Calendar.MONTH);
		int day1 = calendar.get(Calendar.DAY_OF_MONTH);
		calendar.setTime(d2);
		int year2 = calendar.get(Calendar.YEAR);
		int month2 = calendar.get(Calendar.MONTH);
		int day2 = calendar.get(Calendar.DAY_OF_MONTH);
		return (year1 == year2 && month1 == month2 && day1 == day2);
	}
	public static final boolean isLeapYear(int year) {
		// Gregorian rule: 2024 and 2000 are leap years; 1900 is not, because it is divisible by
		// 100 but not by 400.
		return (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0);
	}

	static public void checkDate(int aDayInt, int aMonthInt, int aYearInt) throws Exception 
	{
	  if (0 > aYearInt) 
		throw new Exception("Jahr muss groesser oder gleich 0 sein: " + aYearInt + "!");

	  // Months here are 1-based, as getDayOfMonth expects, unlike Calendar.MONTH. Month 0 passes
	  // this check, but getDayOfMonth returns 0 for it, so every day is then rejected.
	  if ((0> aMonthInt) || (12 < aMonthInt))
			throw new Exception("Monat muss groesser oder gleich 0 und kleiner als 13 sein: " + aMonthInt + "!");

	  // The day is checked against the month's real length. 29, 2, 2023 fails because February
	  // 2023 has 28 days, while 29, 2, 2024 passes.
	  if ((1 > aDayInt) || (getDayOfMonth(aMonthInt,aYearInt) < aDayInt))
		throw new Exception("Im Jahr " + aYearInt + ", Monat " + aMonthInt + 
		                    "  muss der Tag zwischen 1 und " + getDayOfMonth(aMonthInt,aYearInt) + " liegen!");	
	}
/**
 * Returns the number of days in a 1-based month, with February following isLeapYear; a month
 * outside 1..12 falls through the switch and yields 0.
 */
public static int getDayOfMonth(int Month, int Year) {
  int result = 0;
  switch (Month) {
    case 1  :
    case 3  :
    case 5  :
    case 7  :
    case 8  :
    case 10 :
    case 12 :
      result = 31;
      break;

    case 4  : case 6 : case 9  : case 11 :
      result = 30; 
      break;
    case 2  :
      result = isLeapYear(Year) ? 29 : 28;
      break;
  }  
  return result;
}

	static public void checkMinutes(String aMinute) throws Exception {
		int minute = -1;

		try {
			// Non-numeric text becomes a checked Exception naming the input; checkDay, checkMonth
			// and checkHours use the same parse-then-range pattern.
			minute = Integer.parseInt(aMinute);
		} catch (NumberFormatException nfe) {
			throw new Exception(
					"Minutenangabe fehlerhaft! Angegeben war: " + aMinute + "!");
		}

		if (minute < 0 || minute > 59)
			throw new Exception(
									"Minutenangabe muss Bedingung 0 <= mm <= 59 erfuellen! Angegeben war: " + aMinute + "!");

		return;
	}

	/**
	 * Only the range 1..31 is checked here, not the month's length; checkDate performs that check.
	 */
	static public int checkDay(String aDay) throws Exception {
		int day = -1;

		try {
			day = Integer.parseInt(aDay);
		} catch (NumberFormatException nfe) {
			throw new Exception(
					"Tagesangabe fehlerhaft: " + aDay + "!");
		}

		if ((day < 1) || (day > 31))
			throw new Exception(
									"Tagesangabe muss Bedingung 0 < dd <= 31 erfuellen! Angegeben war " + aDay + "!");
        
        return day;
	}

	static public int checkMonth(String aMonth) throws Exception {
		int month = -1;

		try {
			month = Integer.parseInt(aMonth);
		} catch (NumberFormatException nfe) {
			throw new Exception(
					"Monatsangabe fehlerhaft: " + aMonth + "!");
		}

		// Accepts 0..12, one value wider than the 1..12 that getDayOfMonth handles.
		if (month < 0 || month > 12)
			throw new Exception(
									"Monatsangabe muss Bedingung 0 <= MM <= 12 erfuellen! Angegeben war: " + aMonth + "!");
		return month;
	}


	static public int checkHours(String aHours) throws Exception {
		int hours = -1;

		try {
			hours = Integer.parseInt(aHours);
		} catch (NumberFormatException nfe) {
			throw new Exception(
					"Stundenangabe fehlerhaft! Angegeben war: " + aHours + "!");
		}

		// Accepts the 24-hour range 0..23.
		if (hours < 0 || hours > 23)
			throw new Exception(
									"Stundenangabe muss Bedingung 0 <= HH <= 23 erfuellen! Angegeben war: " + aHours + "!");
		return hours;
	}


	/**
	 * Compares only the calendar day because the time fields of each date are cleared. So 10 May
	 * 20:00 is not before 10 May 08:00, but 10 May 23:00 is before 11 May 01:00.
	 */
	static public final boolean beforeAsDays(Date d1, Date d2) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(d1);
		// HOUR, HOUR_OF_DAY and AM_PM are all cleared because Calendar can resolve the hour from
		// either hour field; clearing all three makes the recomputed time midnight.
		calendar.clear(Calendar.AM_PM);
		calendar.clear(Calendar.SECOND);
		calendar.clear(Calendar.MINUTE);
		calendar.clear(Calendar.MILLISECOND);
		calendar.clear(Calendar.HOUR);
		calendar.clear(Calendar.HOUR_OF_DAY);
		Date d1Days = calendar.getTime();
		// The same Calendar is reused for d2; d1Days was already captured by getTime as a separate
		// Date.
		calendar.setTime(d2);
		calendar.clear(Calendar.AM_PM);
		calendar.clear(Calendar.SECOND);
		calendar.clear(Calendar.MINUTE);
		calendar.clear(Calendar.MILLISECOND);
		calendar.clear(Calendar.HOUR);
		calendar.clear(Calendar.HOUR_OF_DAY);
		Date d2Days = calendar.getTime();
		return d1Days.before(d2Days);
	}

}
