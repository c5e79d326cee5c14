package fad.swingXt;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Lets a long popup menu scroll: it shows only a number of its items at a time between an up and
 * a down arrow; resting on an arrow (or turning the mouse wheel) scrolls. A number of items at the
 * top and the bottom stay in place.
 */
public final class MenuScroller {

	private final JPopupMenu menu;
	private final int scrollCount;
	private final int topFixedCount;
	private final int bottomFixedCount;
	private final Arrow_item up;
	private final Arrow_item down;
	private Component[] items;
	private int first;

	private MenuScroller(JPopupMenu menu, int scrollCount, int interval, int topFixedCount, int bottomFixedCount) {
		this.menu = menu;
		this.scrollCount = Math.max(1, scrollCount);
		this.topFixedCount = topFixedCount;
		this.bottomFixedCount = bottomFixedCount;
		this.up = new Arrow_item("\u25B2", interval, -1);
		this.down = new Arrow_item("\u25BC", interval, 1);
		menu.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				setup();
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				restore();
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
				restore();
			}
		});
		menu.addMouseWheelListener((MouseWheelEvent e) -> {
			scroll(e.getWheelRotation());
			e.consume();
		});
	}

	/** Makes the popup menu scroll, showing scrollCount items at a time. */
	public static void setScrollerFor(JPopupMenu menu, int scrollCount, int interval, int topFixedCount,
			int bottomFixedCount) {
		new MenuScroller(menu, scrollCount, interval, topFixedCount, bottomFixedCount);
	}

	private void setup() {
		if (items != null)
			return;
		items = menu.getComponents();
		first = topFixedCount;
		refresh();
	}

	private void restore() {
		if (items == null)
			return;
		up.timer.stop();
		down.timer.stop();
		menu.removeAll();
		for (Component c : items)
			menu.add(c);
		items = null;
	}

	private void scroll(int by) {
		if (items == null)
			return;
		int last = items.length - bottomFixedCount - scrollCount;
		first = Math.max(topFixedCount, Math.min(first + by, Math.max(topFixedCount, last)));
		refresh();
	}

	private void refresh() {
		int scrollable = items.length - topFixedCount - bottomFixedCount;
		menu.removeAll();
		List<Component> shown = new ArrayList<>();
		for (int i = 0; i < Math.min(topFixedCount, items.length); i++)
			shown.add(items[i]);
		if (scrollable > scrollCount) {
			up.setEnabled(first > topFixedCount);
			shown.add(up);
			for (int i = first; i < first + scrollCount && i < items.length - bottomFixedCount; i++)
				shown.add(items[i]);
			down.setEnabled(first + scrollCount < items.length - bottomFixedCount);
			shown.add(down);
		} else
			for (int i = topFixedCount; i < items.length - bottomFixedCount; i++)
				shown.add(items[i]);
		for (int i = Math.max(topFixedCount, items.length - bottomFixedCount); i < items.length; i++)
			shown.add(items[i]);
		for (Component c : shown)
			menu.add(c);
		menu.pack();
		menu.revalidate();
		menu.repaint();
	}

	/** An arrow: while armed (the mouse rests on it) it scrolls the menu step by step. */
	private class Arrow_item extends JMenuItem implements ChangeListener {
		private static final long serialVersionUID = 1L;
		private final Timer timer;

		Arrow_item(String text, int interval, int step) {
			super(text);
			setHorizontalAlignment(CENTER);
			timer = new Timer(Math.max(1, interval), (ActionEvent e) -> scroll(step));
			getModel().addChangeListener(this);
		}

		@Override
		public void stateChanged(ChangeEvent e) {
			if (getModel().isArmed() && isEnabled() && !timer.isRunning())
				timer.start();
			else if (!getModel().isArmed())
				timer.stop();
		}

		@Override
		public void menuSelectionChanged(boolean isIncluded) {
			super.menuSelectionChanged(isIncluded);
			if (!isIncluded)
				timer.stop();
		}

		@Override
		protected void fireActionPerformed(ActionEvent event) {
			// an arrow scrolls, it does not close the menu
			MenuSelectionManager.defaultManager().setSelectedPath(new javax.swing.MenuElement[] { menu, this });
		}
	}
}
