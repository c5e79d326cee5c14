/*
 * A header of two arrows around a title sits above the Month_view, which holds the days,
 * selection, renderer and listeners; most setters pass straight through to it. Paging goes through
 * the group when one is set, so every view of the group moves. Each page then updates this view's
 * title and sends an event from the month view.
 */
package fad.swingXt.calendar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

/**
 * One month of a JCalendar: a title with the month and year between the arrows that page back
 * and forth, over the Month_view of its days. The arrows page the whole group, or this view
 * alone when it has none, and report ACTION_PREVIOUS or ACTION_NEXT from the month view.
 */
public class Calendar_view extends JComponent {

	private final Month_view monthView;
	private final JLabel title = new JLabel("", SwingConstants.CENTER);
	private final JButton west = new JButton("\u25C0");
	private final JButton east = new JButton("\u25B6");
	private CalendarGroup group;
	private boolean active;

	public Calendar_view(Calendar date) {
		monthView = new Month_view(date);
		setLayout(new BorderLayout());
		// An empty anonymous subclass serves as a plain container for the arrows and title.
		JComponent header = new JComponent() {
		};
		header.setLayout(new BorderLayout());
		for (JButton arrow : new JButton[] { west, east }) {
			arrow.setBorderPainted(false);
			arrow.setContentAreaFilled(false);
			arrow.setFocusable(false);
			arrow.setMargin(new java.awt.Insets(0, 2, 0, 2));
		}
		west.addActionListener(e -> page(false));
		east.addActionListener(e -> page(true));
		header.add(west, BorderLayout.WEST);
		header.add(title, BorderLayout.CENTER);
		header.add(east, BorderLayout.EAST);
		add(header, BorderLayout.NORTH);
		add(monthView, BorderLayout.CENTER);
		// An inactive view gets an empty one-pixel border, the same width as the active frame, so
		// toggling does not shift the layout.
		setActive(false);
		update_title();
	}

	private void page(boolean forward) {
		if (group != null) {
			if (forward) {
				group.nextMonth();
			} else {
				group.previousMonth();
			}
		} else if (forward) {
			nextMonth();
		} else {
			previousMonth();
		}
		// The event's source is the month view, which is where addActionListener registers
		// listeners.
		monthView.fireActionEvent(forward ? JCalendar.ACTION_NEXT : JCalendar.ACTION_PREVIOUS);
	}

	private void update_title() {
		// The title comes from the month's first day in this component's locale, the full month
		// name followed by the four-digit year.
		title.setText(new SimpleDateFormat("MMMM yyyy", getLocale()).format(monthView.getDate().getTime()));
	}

	public Month_view getMonthView() {
		return monthView;
	}

	/**
	 * The month view does not touch the title, so every move goes through here to keep it current.
	 */
	public void nextMonth() {
		monthView.nextMonth();
		update_title();
	}

	public void previousMonth() {
		monthView.previousMonth();
		update_title();
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * The active month is framed.
	 */
	public void setActive(boolean active) {
		this.active = active;
		setBorder(active ? BorderFactory.createLineBorder(Color.GRAY) : BorderFactory.createEmptyBorder(1, 1, 1, 1));
		repaint();
	}

	public void setEastArrowVisible(boolean visible) {
		east.setVisible(visible);
	}

	public void setWestArrowVisible(boolean visible) {
		west.setVisible(visible);
	}

	public void setSelectionModel(ListSelectionModel model) {
		monthView.setSelectionModel(model);
	}

	public void setCalendarRenderer(Calender_renderer renderer) {
		monthView.setCalendarRenderer(renderer);
		setBackground(renderer.getCalendarBackground());
	}

	public void setCalendarGroup(CalendarGroup group) {
		this.group = group;
		// The month view gets the group too, so a click in it can make this month the active one.
		monthView.setCalendarGroup(group);
	}

	public void addActionListener(ActionListener listener) {
		monthView.addActionListener(listener);
	}

	public void removeActionListener(ActionListener listener) {
		monthView.removeActionListener(listener);
	}
}
