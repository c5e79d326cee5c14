package fad.swingXt.calendar;

/**
 * Month views that are shown and moved together: one of them is active, and paging moves all.
 */
public interface CalendarGroup {

	void setActiveMonth(Month_view activeMonth);

	void nextMonth();

	void previousMonth();
}
