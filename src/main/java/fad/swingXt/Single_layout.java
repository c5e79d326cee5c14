/*
 * Lays the container's children out to fill it within its insets, and sizes the container from its
 * first child plus those insets.
 */
package fad.swingXt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * A layout for a container with one child: the child fills the container within its insets.
 */
public enum Single_layout implements LayoutManager {

	/**
	 * The single constant is one stateless instance that any number of containers can share.
	 */
	SINGLE_LAYOUT;

	@Override
	public void addLayoutComponent(String name, Component comp) {
	}

	@Override
	public void removeLayoutComponent(Component comp) {
	}

	/**
	 * Adds the parent's insets around the child's size: a 100x50 child with insets of 2 on each
	 * side gives 104x54.
	 */
	private static Dimension size(Container parent, Dimension child) {
		Insets in = parent.getInsets();
		return new Dimension(child.width + in.left + in.right, child.height + in.top + in.bottom);
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		// An empty container asks for just its insets.
		return size(parent, parent.getComponentCount() > 0 ? parent.getComponent(0).getPreferredSize() : new Dimension());
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return size(parent, parent.getComponentCount() > 0 ? parent.getComponent(0).getMinimumSize() : new Dimension());
	}

	@Override
	public void layoutContainer(Container parent) {
		Insets in = parent.getInsets();
		// Every child gets the same full bounds, so any extra children lie over the first.
		for (Component c : parent.getComponents())
			c.setBounds(in.left, in.top, parent.getWidth() - in.left - in.right, parent.getHeight() - in.top - in.bottom);
	}
}
