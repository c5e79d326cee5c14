package fad.swingXt.calendar;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormatSymbols;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.CellRendererPane;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.ListSelectionModel;

/**
 * The days of one month in a grid of seven columns, weeks starting on the calendar's first day
 * of the week, under a header of weekday names. Days are selected in a ListSelectionModel by
 * their day number (days since 1970-01-01), so month views sharing one model share one
 * selection. A click selects a day, a drag extends the selection; either makes this month the
 * active one of its group and sends ACTION_SELECT to the action listeners.
 */
public class Month_view extends JComponent {

	private static final int WEEKS = 6;

	private final Calendar month;
	private ListSelectionModel selectionModel = new DefaultListSelectionModel();
	private Calender_renderer renderer = new Default_calendar_renderer();
	private final Default_calendar_renderer header_renderer = new Default_calendar_renderer(true);
	private final CellRendererPane renderer_pane = new CellRendererPane();
	private CalendarGroup group;
	private final List<ActionListener> listeners = new ArrayList<ActionListener>();

	public Month_view(Calendar date) {
		month = (Calendar) date.clone();
		month.set(Calendar.DAY_OF_MONTH, 1);
		add(renderer_pane);
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				select(e.getPoint(), false);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				select(e.getPoint(), true);
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	public int getMonth() {
		return month.get(Calendar.MONTH);
	}

	public int getYear() {
		return month.get(Calendar.YEAR);
	}

	/**
	 * The first day of the month shown.
	 */
	public Calendar getDate() {
		return (Calendar) month.clone();
	}

	public void nextMonth() {
		month.add(Calendar.MONTH, 1);
		repaint();
	}

	public void previousMonth() {
		month.add(Calendar.MONTH, -1);
		repaint();
	}

	public int getDaysInMonth() {
		return month.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Empty cells before the first day of the month in its first week.
	 */
	public int getFirstDayOffset() {
		return (month.get(Calendar.DAY_OF_WEEK) - month.getFirstDayOfWeek() + 7) % 7;
	}

	/**
	 * The day of the cell in the given week row and column, as a calendar; days before and after
	 * the month continue into the months around it.
	 */
	public Calendar getDayAt(int week, int column) {
		Calendar day = getDate();
		day.add(Calendar.DAY_OF_MONTH, week * 7 + column - getFirstDayOffset());
		return day;
	}

	/**
	 * The number under which a day is kept in the selection model.
	 */
	public static int day_number(Calendar day) {
		return (int) LocalDate.of(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
				day.get(Calendar.DAY_OF_MONTH)).toEpochDay();
	}

	private static Calendar day_of_number(int number) {
		LocalDate date = LocalDate.ofEpochDay(number);
		Calendar day = Calendar.getInstance();
		day.clear();
		day.set(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		return day;
	}

	public void setSelectionModel(ListSelectionModel selectionModel) {
		this.selectionModel = selectionModel;
		repaint();
	}

	public ListSelectionModel getSelectionModel() {
		return selectionModel;
	}

	public void setCalendarRenderer(Calender_renderer renderer) {
		this.renderer = renderer;
		repaint();
	}

	public void setCalendarGroup(CalendarGroup group) {
		this.group = group;
	}

	public void addActionListener(ActionListener listener) {
		listeners.add(listener);
	}

	public void removeActionListener(ActionListener listener) {
		listeners.remove(listener);
	}

	protected void fireActionEvent(String command) {
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
		for (ActionListener listener : new ArrayList<ActionListener>(listeners)) {
			listener.actionPerformed(event);
		}
	}

	/**
	 * The selected days from the first to the last; null when none is selected.
	 */
	public DateSpan getSelectedDateSpan() {
		if (selectionModel.isSelectionEmpty()) {
			return null;
		}
		return new DateSpan(day_of_number(selectionModel.getMinSelectionIndex()).getTimeInMillis(),
				day_of_number(selectionModel.getMaxSelectionIndex()).getTimeInMillis());
	}

	private Dimension cell_size() {
		Dimension header = header_renderer.getPreferredSize();
		Dimension day = renderer instanceof Component ? ((Component) renderer).getPreferredSize() : header;
		// wide enough for the widest weekday name of the header
		java.awt.FontMetrics fm = header_renderer.getFontMetrics(header_renderer.getFont());
		int names = 0;
		for (String name : weekday_names()) {
			names = Math.max(names, fm.stringWidth(name) + 8);
		}
		return new Dimension(Math.max(names, Math.max(header.width, day.width)), Math.max(header.height, day.height));
	}

	/**
	 * The short weekday names, two letters at most, from the first day of the week on.
	 */
	private String[] weekday_names() {
		String[] names = DateFormatSymbols.getInstance(getLocale()).getShortWeekdays();
		String[] result = new String[7];
		int first = month.getFirstDayOfWeek();
		for (int c = 0; c < 7; c++) {
			String name = names[(first - 1 + c) % 7 + 1];
			result[c] = name.length() > 2 ? name.substring(0, 2) : name;
		}
		return result;
	}

	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) {
			return super.getPreferredSize();
		}
		Dimension cell = cell_size();
		Insets insets = getInsets();
		return new Dimension(cell.width * 7 + insets.left + insets.right,
				cell.height * (WEEKS + 1) + insets.top + insets.bottom);
	}

	@Override
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	/**
	 * The day under a point, null for the header or outside the grid.
	 */
	public Calendar getDayAtPoint(Point p) {
		Dimension cell = cell_size();
		Insets insets = getInsets();
		int column = (p.x - insets.left) / Math.max(1, cell.width);
		int row = (p.y - insets.top) / Math.max(1, cell.height) - 1;
		if (p.x < insets.left || p.y < insets.top || column > 6 || row < 0 || row >= WEEKS) {
			return null;
		}
		return getDayAt(row, column);
	}

	private void select(Point p, boolean extend) {
		Calendar day = getDayAtPoint(p);
		if (day == null || day.get(Calendar.MONTH) != getMonth()) {
			return;
		}
		int number = day_number(day);
		if (extend && !selectionModel.isSelectionEmpty()
				&& selectionModel.getSelectionMode() != ListSelectionModel.SINGLE_SELECTION) {
			selectionModel.setLeadSelectionIndex(number);
		} else {
			selectionModel.setSelectionInterval(number, number);
		}
		if (group != null) {
			group.setActiveMonth(this);
		}
		repaint();
		fireActionEvent(JCalendar.ACTION_SELECT);
	}

	@Override
	protected void paintComponent(Graphics g) {
		Dimension cell = cell_size();
		Insets insets = getInsets();
		Color background = renderer.getCalendarBackground();
		if (background != null) {
			g.setColor(background);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		String[] names = weekday_names();
		for (int c = 0; c < 7; c++) {
			Component comp = header_renderer.getCalendarRendererComponent(this, names[c], false, true, false, true);
			header_renderer.setBackground(header_renderer.getHeaderBackground());
			renderer_pane.paintComponent(g, comp, this, insets.left + c * cell.width, insets.top, cell.width, cell.height, true);
		}
		int today = day_number(Calendar.getInstance());
		for (int week = 0; week < WEEKS; week++) {
			for (int c = 0; c < 7; c++) {
				Calendar day = getDayAt(week, c);
				int number = day_number(day);
				boolean in_month = day.get(Calendar.MONTH) == getMonth();
				Component comp = renderer.getCalendarRendererComponent(this, day.get(Calendar.DAY_OF_MONTH),
						in_month && selectionModel.isSelectedIndex(number), false, in_month && number == today, in_month);
				renderer_pane.paintComponent(g, comp, this, insets.left + c * cell.width,
						insets.top + (week + 1) * cell.height, cell.width, cell.height, true);
			}
		}
	}
}
