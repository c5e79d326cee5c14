/*
 * Places a container's children at fixed positions held per component in a map that the add
 * methods fill. layoutContainer, preferredLayoutSize and minimumLayoutSize resolve each child's
 * size the same way: the given width or height, else the child's own preferred or minimum size.
 * The container is as large as the farthest right and bottom edge, plus insets.
 */
package fad.swingXt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

/**
 * Places each component at the position of its {@link AbsoluteConstraints}, in its given or
 * preferred size; the container is as large as needed to hold them all.
 */
public class AbsoluteLayout implements LayoutManager2 {

	/**
	 * Components added without usable constraints map to the origin at their own size.
	 */
	private final Map<Component, AbsoluteConstraints> constraints = new HashMap<>();

	@Override
	public void addLayoutComponent(Component comp, Object c) {
		// Any constraint object of another type, null included, is replaced by the origin at the
		// preferred size.
		constraints.put(comp, c instanceof AbsoluteConstraints ? (AbsoluteConstraints) c : new AbsoluteConstraints(0, 0));
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
		constraints.put(comp, new AbsoluteConstraints(0, 0));
	}

	@Override
	public void removeLayoutComponent(Component comp) {
		constraints.remove(comp);
	}

	private Dimension size(Component c, AbsoluteConstraints ac, boolean minimum) {
		Dimension d = minimum ? c.getMinimumSize() : c.getPreferredSize();
		// Any negative width or height falls back to the component's own size: width 100 and
		// height -1 with a preferred 80 by 20 give 100 by 20.
		return new Dimension(ac.width >= 0 ? ac.width : d.width, ac.height >= 0 ? ac.height : d.height);
	}

	private Dimension layoutSize(Container parent, boolean minimum) {
		int w = 0, h = 0;
		for (Component c : parent.getComponents()) {
			// Children the layout was never told about are measured as if placed at the origin.
			AbsoluteConstraints ac = constraints.getOrDefault(c, new AbsoluteConstraints(0, 0));
			Dimension d = size(c, ac, minimum);
			// The extent is the farthest edge: x 10 with width 100 reaches 110, so the width
			// becomes at least 110 before the insets are added.
			w = Math.max(w, ac.x + d.width);
			h = Math.max(h, ac.y + d.height);
		}
		Insets in = parent.getInsets();
		return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		return layoutSize(parent, false);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return layoutSize(parent, true);
	}

	@Override
	public Dimension maximumLayoutSize(Container target) {
		// No maximum: the container may be stretched without limit.
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	@Override
	public void layoutContainer(Container parent) {
		Insets in = parent.getInsets();
		for (Component c : parent.getComponents()) {
			AbsoluteConstraints ac = constraints.getOrDefault(c, new AbsoluteConstraints(0, 0));
			Dimension d = size(c, ac, false);
			// Positions are measured from inside the insets, so a left inset of 5 moves x 10 to
			// 15.
			c.setBounds(in.left + ac.x, in.top + ac.y, d.width, d.height);
		}
	}

	@Override
	public float getLayoutAlignmentX(Container target) {
		return 0;
	}

	@Override
	public float getLayoutAlignmentY(Container target) {
		return 0;
	}

	/**
	 * Nothing is cached between layouts, so there is nothing to discard.
	 */
	@Override
	public void invalidateLayout(Container target) {
	}
}
