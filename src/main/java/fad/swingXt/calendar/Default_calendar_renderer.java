package fad.swingXt.calendar;

import fad.swingXt.Swing_dimension;
import fad.swingXt.Swing_label;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class Default_calendar_renderer extends Swing_label implements
		Calender_renderer {

	private boolean isHeader = false;
	private final Border todayBorder;
	private final Border border;

	/**
	 * Creates a simple calendar renderer instance
	 */
	public Default_calendar_renderer() {
		this(false);
	}

	/**
	 * Creates a simple calendar renderer instance
	 * 
	 * @param header
	 *            Wheter renderer is used to paint header or not
	 */
	public Default_calendar_renderer(boolean header) {
		isHeader = header;
		setOpaque(true);
		setHorizontalAlignment(SwingConstants.CENTER);
		// Sizing for the text "99" makes every cell wide enough for a two-digit day. Each side is
		// then padded by gap, so with gap 3 the preferred size grows by 6 in width and height.
		setText("99");
		int padding = 2;
		int lineWidth = 1;
		int gap = padding + lineWidth;
		int size_w = getPreferredSize().width + 2*gap ;
		int size_h = getPreferredSize().height + 2*gap ;
		setPreferredSize(new Swing_dimension(size_w, size_h)) ;
		setMinimumSize(new Swing_dimension(size_w, size_h)) ;
		Border todayLine = BorderFactory.createLineBorder(Color.red) ;
		Border todayPadding = padding < 1 ? null : BorderFactory.createEmptyBorder(padding, padding, padding, padding) ;
		Border cellBorder = gap < 1 ? null : BorderFactory.createEmptyBorder(gap, gap, gap, gap) ;
		
		// A 1px red line plus 2px of empty space comes to 3px, matching the 3px empty border of
		// other cells. The day text therefore does not shift when a cell is today.
		todayBorder = BorderFactory.createCompoundBorder(todayLine, todayPadding) ;
		border = cellBorder ;
	}

	public Color getCalendarBackground() {
		return Color.white;
	}

	public Color getHeaderBackground() {
		return Color.lightGray;
	}

	public Component getCalendarRendererComponent(JComponent cal, Object val,
			boolean sel, boolean isHead, boolean todaysDate, boolean inMonth) {

		// This one label paints every cell, so the border is cleared first. Otherwise the previous
		// cell's border would carry over to out-of-month cells, which get no border.
		setBorder(null);
		setText(val.toString());
		if (sel && inMonth) {
			setBackground(getHeaderBackground());
			setForeground(Color.black);
		} else if (sel) {
			setBackground(isHead ? Color.lightGray : Color.white);
			setForeground(Color.gray);
		} else if (!(inMonth) && !isHeader) {
			setBackground(Color.white);
			setForeground(getHeaderBackground());
		} else {
			setBackground(Color.white);
			setForeground(Color.black);
		}

		if (todaysDate) {
			setBorder(todayBorder);
		} else {
			if (inMonth) {
				setBorder(border);
			}
		}

		// The same instance is returned on every call, so it must be painted before the next cell
		// is requested.
		return this;
	}
}
