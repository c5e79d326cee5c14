package fad.swingXt.calendar;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;

/**
 * Paints the cells of a month: the weekday header and the days.
 */
public interface Calender_renderer {

	Color getCalendarBackground();

	Color getHeaderBackground();

	/**
	 * The component that paints one cell.
	 *
	 * @param cal        the month view painted
	 * @param val        the cell's text: a weekday name or a day of month
	 * @param sel        whether the day is selected
	 * @param isHead     whether the cell is in the weekday header
	 * @param todaysDate whether the day is today
	 * @param inMonth    whether the day belongs to the month shown
	 */
	Component getCalendarRendererComponent(JComponent cal, Object val, boolean sel, boolean isHead,
			boolean todaysDate, boolean inMonth);
}
