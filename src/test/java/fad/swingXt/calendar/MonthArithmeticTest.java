/*
 * Exercises month paging in Month_view, the DateSpan made from selected day numbers, and
 * DateUtil's day arithmetic. All dates are built by day() with a German locale, so weeks start on
 * Monday. The span test compares millis, so it depends on day() giving midnight.
 */
package fad.swingXt.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

public class MonthArithmeticTest {

	/**
	 * Builds midnight of the given date with a zero-based month, as in Calendar. clear() first
	 * zeroes every field, so two calls with the same arguments give equal millis.
	 */
	private static Calendar day(int year, int month, int day) {
		Calendar cal = Calendar.getInstance(TimeZone.getDefault(), Locale.GERMANY);
		cal.clear();
		cal.set(year, month, day);
		return cal;
	}

	@Test
	public void months_page_across_the_year_and_know_their_weeks() {
		Month_view view = new Month_view(day(2023, Calendar.DECEMBER, 17));
		// The view moves its date to the first of the month: 17 December becomes 1 December.
		assertEquals(1, view.getDate().get(Calendar.DAY_OF_MONTH));
		view.nextMonth();
		assertEquals(Calendar.JANUARY, view.getMonth());
		assertEquals(2024, view.getYear());
		view.nextMonth();
		// February 2024: a leap year, starting on a Thursday in a week that starts on Monday
		assertEquals(29, view.getDaysInMonth());
		// 1 February 2024 is a Thursday, and counted from Monday (Mon 0, Tue 1, Wed 2, Thu 3) its
		// offset is 3.
		assertEquals(3, view.getFirstDayOffset());
		// Cell (0,0) lies 3 days before 1 February, which is 29 January. Cell (5,6) is the 42nd
		// cell: 42 - 3 - 29 = 10, which is 10 March.
		Calendar first_cell = view.getDayAt(0, 0);
		assertEquals(29, first_cell.get(Calendar.DAY_OF_MONTH));
		assertEquals(Calendar.JANUARY, first_cell.get(Calendar.MONTH));
		Calendar last_cell = view.getDayAt(5, 6);
		assertEquals(10, last_cell.get(Calendar.DAY_OF_MONTH));
		assertEquals(Calendar.MARCH, last_cell.get(Calendar.MONTH));
		view.previousMonth();
		view.previousMonth();
		assertEquals(Calendar.DECEMBER, view.getMonth());
		assertEquals(2023, view.getYear());
	}

	@Test
	public void the_selected_days_make_the_date_span() {
		Month_view view = new Month_view(day(2024, Calendar.MARCH, 1));
		assertNull(view.getSelectedDateSpan());
		// The interval is given end first, yet the span starts at the earlier day, so the order of
		// the selection's ends does not matter.
		view.getSelectionModel().setSelectionInterval(Month_view.day_number(day(2024, Calendar.MARCH, 30)),
				Month_view.day_number(day(2024, Calendar.MARCH, 2)));
		DateSpan span = view.getSelectedDateSpan();
		assertEquals(day(2024, Calendar.MARCH, 2).getTimeInMillis(), span.getStart());
		assertEquals(day(2024, Calendar.MARCH, 30).getTimeInMillis(), span.getEnd());
	}

	@Test
	public void day_periods_count_day_boundaries() {
		GregorianCalendar late = (GregorianCalendar) day(2024, Calendar.MARCH, 30);
		late.set(Calendar.HOUR_OF_DAY, 23);
		GregorianCalendar early = (GregorianCalendar) day(2024, Calendar.APRIL, 1);
		early.set(Calendar.HOUR_OF_DAY, 1);
		// Day boundaries are counted, not 24-hour periods: 23:00 on 30 March to 01:00 on 1 April
		// is only 26 hours but crosses two midnights. Swapping the arguments gives -2.
		assertEquals(2, DateUtil.diffDayPeriods(late, early));
		assertEquals(-2, DateUtil.diffDayPeriods(early.getTimeInMillis(), late.getTimeInMillis()));
		// Adding two days to 30 March 23:00 lands on 1 April and keeps the hour 23.
		long next = DateUtil.icrementDay(late.getTimeInMillis(), 2);
		Calendar moved = Calendar.getInstance();
		moved.setTimeInMillis(next);
		assertEquals(1, moved.get(Calendar.DAY_OF_MONTH));
		assertEquals(23, moved.get(Calendar.HOUR_OF_DAY));
		// 185 seconds are 3 minutes and 5 seconds.
		assertEquals("3 Min. 5 Sek.", DateUtil.secondsToDisplayValue(185));
	}
}
