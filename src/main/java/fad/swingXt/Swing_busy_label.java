package fad.swingXt;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import fad.swingXt.task.Task_base;
import fad.swingXt.task.Task_event_object;
import fad.swingXt.task.Task_listener;

/**
 * A label with a spinning busy icon. It spins while busy; connected to a task id, it is busy
 * while a task with that id runs.
 */
public class Swing_busy_label extends Swing_label {

	private static final long serialVersionUID = 1L;
	private static final int POINTS = 8;

	/** A still busy icon for labels that show loading. */
	public static final Icon LOADER_ICON = new Busy_icon(16);

	private final Busy_icon icon = new Busy_icon(16);
	private final Timer timer = new Timer(100, e -> {
		icon.frame = (icon.frame + 1) % POINTS;
		repaint();
	});
	private String text;
	private boolean text_visible = true;
	private boolean busy = false;
	private String task_id;
	private final Task_listener task_listener = new Task_listener() {
		@Override
		public void on_task_running(Task_event_object event) {
			if (event.task().id().equals(task_id))
				Swing.invoke_later(() -> setBusy(true));
		}

		@Override
		public void on_task_finish(Task_event_object event) {
			if (event.task().id().equals(task_id))
				Swing.invoke_later(() -> setBusy(!Task_base.running_tasks(task_id).isEmpty()));
		}
	};

	public Swing_busy_label() {
		this(null);
	}

	public Swing_busy_label(String text) {
		super(text);
		// the label's constructor set the text before this class's fields were initialized
		setText(text);
		setIcon(icon);
	}

	public boolean isBusy() {
		return busy;
	}

	/** Starts or stops the spinning. */
	public void setBusy(boolean busy) {
		this.busy = busy;
		if (busy)
			timer.start();
		else
			timer.stop();
		repaint();
	}

	/** Shows the label's text next to the icon, or the icon alone. */
	public void text_visible(boolean visible) {
		text_visible = visible;
		super.setText(visible ? text : null);
	}

	@Override
	public void setText(String text) {
		this.text = text;
		super.setText(text_visible ? text : null);
	}

	/** The label is busy while a task with the id runs. */
	public void connectToTask(String taskId) {
		Task_base.unregister(task_listener);
		task_id = taskId;
		if (taskId != null) {
			Task_base.register(task_listener);
			setBusy(!Task_base.running_tasks(taskId).isEmpty());
		}
	}

	/** Where the text stands next to the icon: "left", "right", "top" or "bottom". */
	public void position(String position) {
		if (position == null)
			return;
		switch (position.trim().toLowerCase()) {
		case "left" -> {
			setHorizontalTextPosition(SwingConstants.LEFT);
			setVerticalTextPosition(SwingConstants.CENTER);
		}
		case "top" -> {
			setHorizontalTextPosition(SwingConstants.CENTER);
			setVerticalTextPosition(SwingConstants.TOP);
		}
		case "bottom" -> {
			setHorizontalTextPosition(SwingConstants.CENTER);
			setVerticalTextPosition(SwingConstants.BOTTOM);
		}
		default -> {
			setHorizontalTextPosition(SwingConstants.RIGHT);
			setVerticalTextPosition(SwingConstants.CENTER);
		}
		}
	}

	@Override
	public void removeNotify() {
		timer.stop();
		super.removeNotify();
	}

	@Override
	public void addNotify() {
		super.addNotify();
		if (busy)
			timer.start();
	}

	/** Eight points on a circle, the one of the current frame darkest. */
	private static class Busy_icon implements Icon {
		private final int size;
		int frame = 0;

		Busy_icon(int size) {
			this.size = size;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int s = getIconWidth();
			double cx = x + s / 2.0, cy = y + s / 2.0, r = s * 0.35;
			g2.setStroke(new BasicStroke(Math.max(1.5f, s / 8f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			for (int i = 0; i < POINTS; i++) {
				int age = (frame - i + POINTS) % POINTS;
				int alpha = 255 - age * (200 / POINTS);
				g2.setColor(new Color(80, 80, 80, alpha));
				double a = 2 * Math.PI * i / POINTS;
				double px = cx + r * Math.cos(a), py = cy + r * Math.sin(a);
				g2.drawLine((int) px, (int) py, (int) px, (int) py);
			}
			g2.dispose();
		}

		@Override
		public int getIconWidth() {
			return Swing.scale(size);
		}

		@Override
		public int getIconHeight() {
			return Swing.scale(size);
		}
	}
}
