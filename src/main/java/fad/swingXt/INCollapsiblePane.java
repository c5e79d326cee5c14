/*
 * Collapses and expands a panel by scaling its preferred height by a share from 0 to 1.
 * setCollapsed sets the target; while the panel is showing and animated, a Swing timer moves the
 * share by one eighth every 20 ms until it reaches the target, otherwise the share jumps there at
 * once. Each change revalidates, so the parent's layout takes up the new height.
 */
package fad.swingXt;

import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * A panel that can be collapsed to no height and expanded again; animated, it slides between the
 * two.
 */
public class INCollapsiblePane extends JPanel {

	private static final long serialVersionUID = 1L;
	private static final int STEPS = 8;

	private boolean collapsed = false;
	private boolean animated = true;
	/** The share of the full height shown: 0 collapsed, 1 expanded. */
	private float shown = 1f;
	private final Timer timer = new Timer(20, e -> step());

	public INCollapsiblePane() {
		super();
		setOpaque(false);
	}

	public boolean isCollapsed() {
		return collapsed;
	}

	public void setCollapsed(Boolean collapsed) {
		boolean c = collapsed != null && collapsed;
		boolean old = this.collapsed;
		this.collapsed = c;
		if (animated && isShowing())
			timer.start();
		else {
			shown = c ? 0f : 1f;
			revalidate();
		}
		firePropertyChange("collapsed", old, c);
	}

	public boolean isAnimated() {
		return animated;
	}

	public void setAnimated(boolean animated) {
		this.animated = animated;
	}

	private void step() {
		float target = collapsed ? 0f : 1f;
		if (shown != target)
			shown += (target - shown) > 0 ? 1f / STEPS : -1f / STEPS;
		// From 1 toward 0 the share goes 0.875, 0.75 and so on down to about 0; once it is less
		// than an eighth off the target it is set exactly and the timer stops, which also absorbs
		// float rounding.
		if (Math.abs(target - shown) < 1f / STEPS) {
			shown = target;
			timer.stop();
		}
		revalidate();
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		return new Dimension(d.width, Math.round(d.height * shown));
	}

	@Override
	public Dimension getMinimumSize() {
		Dimension d = super.getMinimumSize();
		// Below full height the minimum height is 0, so a layout can squeeze the panel while it
		// slides.
		return shown < 1f ? new Dimension(d.width, 0) : d;
	}
}
