package fad.swingXt;

import fad.swingXt.plaf.Swing_laf_addon_registry;
import fad.swingXt.plaf.Swing_viewport_ui_addon;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.io.Serializable;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.Scrollable;

/**
 * Viewport.
 */
public class Swing_viewport extends JViewport {
	public static final String UI_CLASS_ID = "ViewportUI";

	static {
		// Registering the addon in the static initializer ensures getUI() can find it before any
		// instance's updateUI() runs.
		Swing_laf_addon_registry.put_addon(new Swing_viewport_ui_addon());
	}

	@Override
	/**
	 * @see javax.swing.JComponent#updateUI()
	 */
	public void updateUI() {
		 {
			// The UI is looked up through the addon registry instead of directly through
			// UIManager.
			setUI(Swing_laf_addon_registry.getUI(this));
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see javax.swing.JViewport#createLayoutManager()
	 */
	@Override
	protected LayoutManager createLayoutManager() {
		return new ViewportLayout();
	}

	@Override
	public void setViewPosition(final Point p) {
		super.setViewPosition(p);
	}

	// Reads the border but computes no insets; always returns null.
	static Insets getViewInsets(final JComponent c) {
		c.getBorder();

		return null;
	}

	/**
	 * Layout manager for Viewport.
	 */
	public static class ViewportLayout implements LayoutManager, Serializable {
		public void addLayoutComponent(final String name, final Component c) {
		}

		/**
		 * Sent when the specified component is removed from the JViewport.
		 */
		public void removeLayoutComponent(final Component c) {
		}

		/**
		 * If there's a component on top on the Viewport then return it's
		 * preferred size otherwise return 0,0.
		 */
		public Dimension preferredLayoutSize(final Container parent) {
			final Component view = ((JViewport) parent).getView();

			if (view == null) {
				return new Dimension(0, 0);
			} else {
				if (view instanceof Scrollable) {
					return (((Scrollable) view).getPreferredScrollableViewportSize());
				} else {
					return view.getPreferredSize();
				}
			}
		}

		/**
		 * Return a reasonable minimum size for the view.
		 */
		public Dimension minimumLayoutSize(final Container parent) {
			// The minimum is always 4x4, whatever the view.
			return new Dimension(4, 4);
		}

		/**
		 * Lay out the viewports children.
		 */
		public void layoutContainer(final Container parent) {
			final JViewport        vp        = (JViewport) parent;
			final Component        view      = vp.getView();
			Scrollable             scrollable = null;

			if (view == null) {
				return;
			}

			if (view instanceof Scrollable) {
				scrollable = ((Scrollable) view);
			}

			final Insets insets       = vp.getInsets();
			final Dimension viewPrefSize = view.getPreferredSize();
			final Dimension vpSize       = vp.getSize();
			// The extent is the viewport size expressed in view coordinates.
			final Dimension extentSize   = vp.toViewCoordinates(vpSize);
			final Dimension viewSize     = new Dimension(viewPrefSize);

			if (scrollable != null) {
				// Tracking views are resized to the viewport along that axis, whatever their
				// preferred size.
				if (scrollable.getScrollableTracksViewportWidth()) {
					viewSize.width = vpSize.width;
				}

				if (scrollable.getScrollableTracksViewportHeight()) {
					viewSize.height = vpSize.height;
				}
			}

			// If the new viewport size would leave empty space to the
			// right of the view, right justify the view.
			//
			final Point viewPosition = vp.getViewPosition();

			// In right-to-left layouts, a view narrower than the extent gets a negative x, which
			// pins it to the right edge. For example, view 300 with extent 400 gives x = -100.
			// Otherwise x is clamped to 0..view-extent.
			if ((scrollable != null) && (vp.getParent() != null) && 
			    !vp.getParent().getComponentOrientation()
			       .isLeftToRight()) {
				if (extentSize.width > viewSize.width) {
					viewPosition.x = viewSize.width - extentSize.width;
				} else {
					viewPosition.x = Math.max(0, 
					    Math.min(viewSize.width - extentSize.width, viewPosition.x));
				}
			} else if ((viewPosition.x + extentSize.width) > viewSize.width) {
				// A position scrolled past the end is pulled back. For example, view 500, extent
				// 200 and x 400 give x 300.
				viewPosition.x = Math.max(0, viewSize.width - extentSize.width);
			}

			if ((viewPosition.y + extentSize.height) > viewSize.height) {
				viewPosition.y = Math.max(0, viewSize.height - extentSize.height);
			}

			// If we haven't been advised about how the viewports size should
			// change wrt the viewport, i.e. it's not Scrollable, and the
			// viewport is bigger than the views preferred size, then make the
			// view the same size as the viewport.
			//
			if (scrollable == null) {
				// A non-Scrollable view is stretched to fill the viewport only when it is scrolled
				// to the origin on that axis.
				if ((viewPosition.x == 0) && (vpSize.width > viewPrefSize.width)) {
					viewSize.width = vpSize.width;
				}

				if ((viewPosition.y == 0) && (vpSize.height > viewPrefSize.height)) {
					viewSize.height = vpSize.height;
				}
			}

			// The position is set before the size, using the values clamped above.
			vp.setViewPosition(viewPosition);
			vp.setViewSize(viewSize);
		}
	} // end class ViewportLayout
}
