package fad.swingXt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneLayout;

/**
 * The program's scroll pane. With overlaid scroll bars the view takes the whole area and the scroll
 * bars lie over its edges, so they take no room from the content.
 */
public class Swing_scroll_pane extends JScrollPane {

	private static final long serialVersionUID = 1L;

	private boolean overlaid = false;

	public Swing_scroll_pane() {
		super();
		init();
	}

	public Swing_scroll_pane(Component view) {
		super(view);
		init();
	}

	public Swing_scroll_pane(Component view, int vsbPolicy, int hsbPolicy) {
		super(view, vsbPolicy, hsbPolicy);
		init();
	}

	private void init() {
		getVerticalScrollBar().setUnitIncrement(Swing.scale(16));
		getHorizontalScrollBar().setUnitIncrement(Swing.scale(16));
	}

	public boolean overlaid_scrollbar_enabled() {
		return overlaid;
	}

	public void overlaid_scrollbar_enabled(boolean enabled) {
		if (enabled == overlaid)
			return;
		overlaid = enabled;
		setLayout(enabled ? new Overlay_layout() : new ScrollPaneLayout.UIResource());
		getVerticalScrollBar().setOpaque(!enabled);
		getHorizontalScrollBar().setOpaque(!enabled);
		if (enabled) {
			// scroll bars above the viewport
			setComponentZOrder(getVerticalScrollBar(), 0);
			setComponentZOrder(getHorizontalScrollBar(), 1);
		}
		revalidate();
		repaint();
	}

	@Override
	public boolean isOptimizedDrawingEnabled() {
		// overlapping children must not be painted as if they did not overlap
		return !overlaid && super.isOptimizedDrawingEnabled();
	}

	/** The standard layout, with the viewport widened under the visible scroll bars. */
	private static class Overlay_layout extends ScrollPaneLayout {
		private static final long serialVersionUID = 1L;

		@Override
		public void layoutContainer(Container parent) {
			super.layoutContainer(parent);
			if (viewport == null)
				return;
			Rectangle r = viewport.getBounds();
			JScrollBar v = vsb, h = hsb;
			if (v != null && v.isVisible())
				r.width = Math.max(r.width, v.getX() + v.getWidth() - r.x);
			if (h != null && h.isVisible())
				r.height = Math.max(r.height, h.getY() + h.getHeight() - r.y);
			viewport.setBounds(r);
		}
	}
}
