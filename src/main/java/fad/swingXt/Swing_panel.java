/*
 * A panel that caches its preferred and minimum sizes, implements Scrollable through per-axis size
 * hints, and forwards painting to a painter support and all BindingContext calls to a default
 * binding context. Any call that can change its size (invalidate, setPreferredSize,
 * setMinimumSize, addNotify, removeNotify) clears the size cache, and the next getter refills it
 * from the layout. An alpha below 1 makes paint render the whole panel, children included, into a
 * translucent image and composite it onto the target. The static block registers the panel UI
 * addon, so updateUI can resolve a UI from the registry. A nested focus traversal policy installs
 * itself as the global default when its class is initialized, and can move focus to the first
 * input control of a container.
 */
package fad.swingXt;

import com.formdev.flatlaf.util.UIScale;

import fad.swingXt.binding.Binding;
import fad.swingXt.binding.BindingContext;
import fad.swingXt.binding.BindingContextListener;
import fad.swingXt.binding.Binding_context_default;
import fad.swingXt.decorator.Paint_delegate_base;
import fad.swingXt.decorator.Paint_delegate_support_default;
import fad.swingXt.decorator.Painter_support;
import fad.swingXt.plaf.Swing_laf_addon_registry;
import fad.swingXt.plaf.Swing_panel_ui_addon;

import java.awt.Component;
import java.awt.Container;
import java.awt.DefaultFocusTraversalPolicy;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.Graphics2D;
import java.awt.ItemSelectable;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.function.Function;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.PanelUI;
import javax.swing.text.JTextComponent;

/**
 *
 * TODO: decorator support with backgrounds(e.g gradients...) and  shapes
 *and borders (e.g rounded shapes and rounded borsders)
 *
 *
 */
public class Swing_panel extends javax.swing.JPanel
		implements javax.swing.Scrollable, BindingContext, Painter_support, Transparency_support {
	/**
	 * The ui class id of this component.
	 */
	public static final Object UI_CLASS_ID = "PanelUI";
	/**
	 * Created in init by every constructor; paintComponent checks it for painters, and the painter
	 * methods below forward to it.
	 */
	private Paint_delegate_support_default<Swing_panel> ps;
	/**
	 * Both axes default to MINIMUM_STRETCH: the panel follows the viewport only while the viewport
	 * is strictly between the panel's minimum and maximum size on that axis.
	 */
	private ScrollableSizeHint scrollableWidthHint = ScrollableSizeHint.MINIMUM_STRETCH;
	private ScrollableSizeHint scrollableHeightHint = ScrollableSizeHint.MINIMUM_STRETCH;
	static {
		// registers the panel ui addon to the ui addon registry
		Swing_laf_addon_registry.put_addon(new Swing_panel_ui_addon());
	}

	/**
	 * Decides whether a component should track its parent viewport along one axis; only
	 * SwingConstants.HORIZONTAL and VERTICAL are accepted, and the stretch variants throw
	 * IllegalArgumentException for any other value.
	 */
	public static enum ScrollableSizeHint {
		NONE {
			boolean getTracksParentSizeImpl(final JComponent comp, final int surfaceOrientation) {
				return false;
			}
		},
		FIT {
			boolean getTracksParentSizeImpl(final JComponent comp, final int surfaceOrientation) {
				return true;
			}
		},
		/**
		 * Example: minimum width 200, maximum 32767, viewport width 500 gives true and the panel
		 * is stretched to 500; a viewport width of 150 gives false and the viewport scrolls
		 * instead. Any parent that is not a JViewport gives false.
		 */
		MINIMUM_STRETCH {
			boolean getTracksParentSizeImpl(final JComponent comp, final int surfaceOrientation) {
				switch (surfaceOrientation) {
				case SwingConstants.HORIZONTAL:
					return comp.getParent() instanceof JViewport
							&& comp.getParent().getWidth() > comp.getMinimumSize().width
							&& comp.getParent().getWidth() < comp.getMaximumSize().width;
				case SwingConstants.VERTICAL:
					return comp.getParent() instanceof JViewport
							&& comp.getParent().getHeight() > comp.getMinimumSize().height
							&& comp.getParent().getHeight() < comp.getMaximumSize().height;
				default:
					throw new java.lang.IllegalArgumentException("invalid orientation");
				}
			}
		},
		/**
		 * Same test as MINIMUM_STRETCH, but the lower bound is the preferred size, so scrolling
		 * starts as soon as the viewport is smaller than the preferred size.
		 */
		PREFERRED_STRETCH {
			boolean getTracksParentSizeImpl(final JComponent comp, final int surfaceOrientation) {
				switch (surfaceOrientation) {
				case SwingConstants.HORIZONTAL:
					return comp.getParent() instanceof JViewport
							&& comp.getParent().getWidth() > comp.getPreferredSize().width
							&& comp.getParent().getWidth() < comp.getMaximumSize().width;
				case SwingConstants.VERTICAL:
					return comp.getParent() instanceof JViewport
							&& comp.getParent().getHeight() > comp.getPreferredSize().height
							&& comp.getParent().getHeight() < comp.getMaximumSize().height;
				default:
					throw new java.lang.IllegalArgumentException("invalid orientation");
				}
			}
		};

		/**
		 * Public entry point over the package-private abstract implementation that each constant
		 * overrides.
		 */
		public boolean getTracksParentSize(final JComponent comp, final int surfaceOrientation) {
			return this.getTracksParentSizeImpl(comp, surfaceOrientation);
		}

		abstract boolean getTracksParentSizeImpl(final JComponent comp, final int surfaceOrientation);

	}

	/**
	 * A null cache means the size has not been computed since the last clear. The getters return
	 * copies, so a caller that changes a returned Dimension does not change the cache.
	 */
	private Dimension cachedPref = null;
	private Dimension cachedMin = null;

	protected void clearSizeCache() {
		cachedPref = null;
		cachedMin = null;
	}

	@Override
	public java.awt.Dimension getPreferredSize() {
		if (this.cachedPref != null) {
			return new Dimension(this.cachedPref);
		}
		// Computed once from the superclass (layout manager or explicit size) and reused until
		// clearSizeCache runs.
		this.cachedPref = super.getPreferredSize();
		return new Dimension(this.cachedPref);
	}

	@Override
	public java.awt.Dimension getMinimumSize() {
		if (this.cachedMin != null) {
			return new Dimension(this.cachedMin);
		}
		this.cachedMin = super.getMinimumSize();
		return new Dimension(this.cachedMin);
	}

	@Override
	public void invalidate() {
		// Cleared before super.invalidate so the next layout pass asks the layout manager again
		// instead of reusing stale sizes.
		this.clearSizeCache();
		super.invalidate();
	}

	@Override
	public void setPreferredSize(final Dimension prefSize) {
		this.clearSizeCache();
		super.setPreferredSize(prefSize);
	}

	@Override
	public void setSize(final java.awt.Dimension d) {
		super.setSize(d);
	}

	/**
	 * Not a per-axis maximum: if min exceeds pref on either axis, the whole min is returned.
	 * Example: pref 300x100 and min 200x150 return 200x150, so the width drops below the preferred
	 * 300.
	 */
	private final Dimension max(final Dimension pref, final Dimension min) {

		if (min.width > pref.width) {
			return min;
		}
		if (min.height > pref.height) {
			return min;
		}
		return pref;
	}

	@Override
	public void updateUI() {
		// Looks the UI up in the addon registry filled by the static block, instead of the plain
		// UIManager lookup.
		this.setUI((PanelUI) Swing_laf_addon_registry.getUI(this));
	}

	@Override
	public PanelUI getUI() {
		return (PanelUI) this.ui;
	}

	/**
	 * Sets the <code>PanelUI</code> delegate that paints this component.
	 *
	 * @param ui
	 *            the <code>PanelUI</code> delegate
	 * @see JComponent#setUI
	 * @beaninfo bound: true hidden: true attribute: visualUpdate true description:
	 *           The UI delegate that paints this component.
	 */
	@Override
	public void setUI(final PanelUI ui) {
		super.setUI(ui);
	}

	/**
	 * Setting the current hint again does nothing. Otherwise revalidate makes the enclosing
	 * viewport query the tracking flags again, and a bound property change carries the old and new
	 * hint.
	 */
	public final void setScrollableWidthHint(final ScrollableSizeHint hint) {
		final ScrollableSizeHint old = this.getScrollableWidthHint();
		if (old == hint) {
			return;
		}
		this.scrollableWidthHint = hint;
		this.revalidate();
		firePropertyChange("scrollableWidthHint", old, this.getScrollableWidthHint());
	}

	public final void setScrollableHeightHint(final ScrollableSizeHint hint) {
		ScrollableSizeHint old = getScrollableHeightHint();
		if (old == hint) {
			return;
		}
		this.scrollableHeightHint = hint;
		this.revalidate();
		firePropertyChange("scrollableHeightHint", old, getScrollableHeightHint());
	}

	public ScrollableSizeHint getScrollableWidthHint() {
		return this.scrollableWidthHint;
	}

	public ScrollableSizeHint getScrollableHeightHint() {
		return this.scrollableHeightHint;
	}

	public Swing_panel() {
		this.init();
	}

	public Swing_panel(boolean isDoubleBuffered) {
		super(isDoubleBuffered);
		this.init();
	}

	public Swing_panel(LayoutManager layout, boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
		this.init();
	}

	public Swing_panel(LayoutManager layout) {
		super(layout);
		this.init();
	}

	private final void init() {
		// Non-opaque by default, so the parent's background shows through unless painters or a
		// background fill cover it.
		this.setOpaque(false);
		this.ps = new Paint_delegate_support_default<Swing_panel>(this);
	}

	@Override
	public java.awt.Dimension getPreferredScrollableViewportSize() {
		// The viewport's preferred size comes from the cached preferred and minimum sizes,
		// combined as described on max.
		return max(this.getPreferredSize(), this.getMinimumSize());
	}

	@Override
	public int getScrollableBlockIncrement(final java.awt.Rectangle visibleRect, final int orientation,
			final int direction) {
		// -1 marks an unknown orientation; a block increment scrolls by one full visible page
		// along the requested axis.
		int i = -1;
		if (orientation == javax.swing.SwingConstants.VERTICAL) {
			i = visibleRect.height;
		}
		if (orientation == javax.swing.SwingConstants.HORIZONTAL) {
			i = visibleRect.width;
		}
		if (i == -1) {
			throw new java.lang.IllegalArgumentException("invalid orientation");
		} else {
			return i;
		}
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		// If the viewport is taller than the minimum height, or the preferred height already
		// equals it, the decision falls through to the height hint below.
		final int min = this.getMinimumSize().height;
		if (this.getParent() instanceof javax.swing.JViewport) {
			javax.swing.JViewport viewport = (javax.swing.JViewport) this.getParent();
			// When the viewport is no taller than the minimum height, the preferred height is
			// pinned to that minimum in the size cache, until the next invalidate (a child added,
			// a new size), and the viewport scrolls instead of squeezing the panel further.
			if (min != this.getPreferredSize().height && viewport.getHeight() <= min) {
				this.cachedPref = new java.awt.Dimension(this.getPreferredSize().width, min);

				return false;
			}

		}
		return this.scrollableHeightHint.getTracksParentSize(this, javax.swing.SwingConstants.VERTICAL);
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		final int min = this.getMinimumSize().width;
		if (this.getParent() instanceof javax.swing.JViewport) {
			javax.swing.JViewport viewport = (javax.swing.JViewport) this.getParent();
			// Example: minimum width 400, preferred 600, viewport 350 wide: the cached preferred
			// size becomes 400 by the preferred height and false is returned, so the horizontal
			// scroll range covers 400 pixels rather than 600.
			if (min != this.getPreferredSize().width && viewport.getWidth() <= min) {
				this.cachedPref = new java.awt.Dimension(min, this.getPreferredSize().height);
				return false;
			}

		}
		return this.scrollableWidthHint.getTracksParentSize(this, SwingConstants.HORIZONTAL);
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		// A fixed step of 50 pixels, scaled by the UI scale factor, so it becomes 100 at 200%
		// scaling.
		return UIScale.scale(50);
	}

	/**
	 * With alpha below 1 the panel has been made non-opaque, so the background is filled first;
	 * paint then fades that fill together with the content.
	 */
	private void paint_component(java.awt.Graphics g) {
		if (this.getAlpha() < 1f) {
			g.setColor(this.getBackground());
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
		}

		super.paintComponent(g);
	}

	@Override
	protected void paintComponent(java.awt.Graphics g) {
		// With painters, drawing goes to the painter support on a copy of the Graphics, so clip,
		// transform or composite changes made by painters do not leak into the painting of
		// children. Without painters, the default painting path is used.
		if (this.ps.hasPainters()) {
			java.awt.Graphics2D g2d = (java.awt.Graphics2D) g.create();

			this.ps.paint(g2d, this, this.getWidth(), this.getHeight());

			g2d.dispose();

		} else {
			paint_component(g);
		}
	}

	@Override
	public void setMinimumSize(java.awt.Dimension minimumSize) {
		this.clearSizeCache();
		super.setMinimumSize(minimumSize);
	}

	@Override
	public void remove_all_painters(Function<Paint_delegate_base, Boolean> predicate) {
		this.ps.remove_all_painters(predicate);
	}

	public void setPainters(java.util.Map<Integer, java.util.List<Paint_delegate_base>> painters) {
		this.ps.setPainters(painters);
	}

	@Override
	public java.util.List<Paint_delegate_base> getPainters() {
		return this.ps.getPainters();
	}

	/**
	 * Wraps the panel's default painting (background fill when translucent, then the UI delegate)
	 * as a painter exposed through getComponentPainter; doPaint is empty.
	 */
	private final Paint_delegate_base<JComponent> componentPainter = new Paint_delegate_base<JComponent>() {
		@Override
		public void paint(Graphics2D g, JComponent component, int width, int height) {
			paint_component(g);
		}

		@Override
		public void doPaint(Graphics2D g, JComponent component, int width, int height) {
		}

	};

	@Override
	public Paint_delegate_base<JComponent> getComponentPainter() {
		return this.componentPainter;
	}

	@Override
	public void setComponentTransparency(float alpha) {
		this.ps.setComponentTransparency(alpha);
	}

	@Override
	public void setPainter(Integer pos, Paint_delegate_base painter) {
		this.ps.setPainter(pos, painter);
	}

	/*
	 * Configures the border of an enclosing scroll pane. This is called from
	 * addNotify because the hierarchy tree of the parent is assembled then.
	 */
	protected void configure_enclosing_scroll_pane() {
		final java.awt.Container parent = this.getParent();

		// Acts only when this panel is the view of a viewport that sits directly inside a
		// JScrollPane.
		if (parent instanceof javax.swing.JViewport && parent.getParent() instanceof javax.swing.JScrollPane) {
			final javax.swing.JScrollPane scrollPane = (javax.swing.JScrollPane) parent.getParent();
			final javax.swing.JViewport viewport = scrollPane.getViewport();

			// See if we are the viewport's view.
			if (viewport != null && viewport.getView() == this) {
				javax.swing.border.Border sp_border = scrollPane.getBorder();

				// Make sure border is either null or a ui resource.
				if (sp_border == null || sp_border instanceof javax.swing.plaf.UIResource) {
					// Only a null or UIResource border is replaced, so a border set explicitly by
					// application code is kept.
					Border border = UIManager.getBorder("INPanel.scrollPaneBorder");
					scrollPane.setBorder(border);
					return;
				}
			}
		}
	}

	private final boolean doGetPrefSize = false;

	@Override
	public void addNotify() {
		/*
		 * Sizes cached before the component was added may be stale, so clear the
		 * size cache.
		 */
		this.clearSizeCache();
		super.addNotify();

		// Runs after super.addNotify, once the parent chain up to the scroll pane is in place.
		this.configure_enclosing_scroll_pane();

	}

	@Override
	public synchronized void setDropTarget(final java.awt.dnd.DropTarget dt) {
		super.setDropTarget(dt);
	}

	@Override
	public void removeNotify() {
		this.clearSizeCache();
		super.removeNotify();
		// The binding context is released after the component leaves the hierarchy.
		this.ctx.release();
	}

	/**
	 * Every BindingContext method of this class forwards to this single context, which is created
	 * with the panel as its owner.
	 */
	private final Binding_context_default ctx = new Binding_context_default(this);

	@Override
	public Binding bind(javax.swing.JComponent component, String bindingPath, Object loader, boolean multilistener) {
		return this.ctx.bind(component, bindingPath, loader, multilistener);
	}

	@Override
	public void unbind(javax.swing.JComponent component) {
		this.ctx.unbind(component);
	}

	@Override
	public Binding getBinding(javax.swing.JComponent component) {
		return this.ctx.getBinding(component);
	}

	@Override
	public java.util.Collection<Binding> getBindings() {
		return this.ctx.getBindings();

	}

	@Override
	public java.util.Set<Binding> getAllBindings() {
		return this.ctx.getAllBindings();
	}

	@Override
	public int getBindingCount() {
		return this.ctx.getBindingCount();
	}

	@Override
	public BindingContext getParentContext() {
		return this.ctx.getParentContext();
	}

	@Override
	public java.util.List<BindingContext> getChildrenContexts() {
		return this.ctx.getChildrenContexts();
	}

	@Override
	public void addBindingContextListener(BindingContextListener ctxl) {
		this.ctx.addBindingContextListener(ctxl);
	}

	@Override
	public void setContextName(String name) {
		this.ctx.setContextName(name);
	}

	@Override
	public String getContextName() {
		return this.ctx.getContextName();
	}

	@Override
	public int getListenerCount() {
		return this.ctx.getListenerCount();
	}

	@Override
	public void removeBindingContextListener(BindingContextListener ctxl) {
		this.ctx.removeBindingContextListener(ctxl);
	}

	/**
	 * 1 means normal painting; any lower value sends paint through the offscreen translucent
	 * image.
	 */
	private float alpha = 1f;

	@Override
	public void setAlpha(float alpha) {
		// Accepted range is 0 to 1 inclusive; anything outside throws before any state changes.
		if (alpha < 0f || alpha > 1f) {
			throw new java.lang.IllegalArgumentException("invalid alpha value " + alpha);
		}
		float old_alpha = this.getAlpha();
		this.alpha = alpha;
		// The opaque flag is saved and cleared only on the step from exactly 1 to below 1. Each
		// call with alpha below 1 installs a new transparency repaint manager that wraps the
		// current one.
		if (this.getAlpha() < 1f) {
			// The alpha value dropped below 1f, save the isOpaque value.
			if (old_alpha == 1f) {
				this.old_opaque_value = this.isOpaque();
				super.setOpaque(false);
			}
			this.install_repaint_manager();
		} else if (this.old_opaque_value == true) {
			// The alpha value was reset to 1f, restore the old_opaque_value.
			super.setOpaque(true);
		}
	}

	/**
	 * Holds isOpaque from the moment alpha first dropped below 1; when it is true, resetting alpha
	 * to 1 restores opaque painting.
	 */
	private boolean old_opaque_value;

	@Override
	public void paint(java.awt.Graphics g) {
		// At full alpha no offscreen image is used.
		if (this.getAlpha() == 1f) {
			super.paint(g);
			return;
		}
		// The image has the panel's size, and super.paint draws the background, border and all
		// children into it.
		java.awt.image.BufferedImage image = fad.swingXt.graphics.Graphics.create_compatible_transcluent_image(this.getWidth(),
				this.getHeight());
		java.awt.Graphics2D g2d = image.createGraphics();
		try {

			/*
			 * Paint the component on to a transparent buffered image.
			 */
			super.paint(g2d);

		} finally {
			g2d.dispose();
		}

		java.awt.Graphics2D g2 = (java.awt.Graphics2D) g;
		java.awt.Composite old = g2.getComposite();
		try {
			// Example: alpha 0.5 draws every image pixel at half weight over what is already on
			// the target. The old composite is restored in finally, so later painting on the
			// shared Graphics is not faded.
			g2.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, this.getAlpha()));
			g2.drawImage(image, null, 0, 0);
		} finally {
			g2.setComposite(old);
		}

	}

	private void install_repaint_manager() {
		javax.swing.RepaintManager manager = javax.swing.RepaintManager.currentManager(Swing_panel.this);
		javax.swing.RepaintManager.setCurrentManager(new Swing_transparency_repaint_mgr(manager));
	}

	@Override
	public float getAlpha() {
		return this.alpha;
	}

	/**
	 * The static block sets an instance of this policy as the keyboard focus manager's global
	 * default when the class is first initialized, not when a panel is created.
	 */
	public static class Swing_focus_traversal_policy extends DefaultFocusTraversalPolicy {
		static {
			KeyboardFocusManager.getCurrentKeyboardFocusManager()
					.setDefaultFocusTraversalPolicy(new Swing_panel.Swing_focus_traversal_policy());
		}

		@Override
		protected boolean accept(Component aComponent) {
			final boolean accept = super.accept(aComponent);
			final boolean initial_focus_enabled = is_initial_focus_enabled(aComponent);
			// Widens the default acceptance: components that qualify for initial focus are
			// accepted even if their peer is not focusable, but only when visible, displayable,
			// enabled and focusable.
			return accept || initial_focus_enabled && aComponent.isVisible() && aComponent.isDisplayable()
					&& aComponent.isEnabled() && aComponent.isFocusable();
		}

		/**
		 * A null container is ignored. The policy comes from the focus cycle root ancestor, or the
		 * global default if there is none. For a policy provider that is not itself a cycle root,
		 * the search walks forward until it finds a component that qualifies for initial focus.
		 * Focus is requested only when the component found qualifies.
		 */
		public static void request_focus_for_first_input_control(Container window) {
			if (window == null) {
				return;
			}
			FocusTraversalPolicy focusPolicy = null;
			if (window.getFocusCycleRootAncestor() != null) {
				focusPolicy = window.getFocusCycleRootAncestor().getFocusTraversalPolicy();
			}
			if (focusPolicy == null) {
				focusPolicy = KeyboardFocusManager.getCurrentKeyboardFocusManager().getDefaultFocusTraversalPolicy();
			}

			Component firstComponent = focusPolicy.getDefaultComponent(window);
			if (window.isFocusTraversalPolicyProvider() && !window.isFocusCycleRoot()) {
				// Ends when getComponentAfter returns null, which leaves nothing to focus.
				while (firstComponent != null && !is_initial_focus_enabled(firstComponent)) {
					firstComponent = focusPolicy.getComponentAfter(window, firstComponent);
				}
			}
			if (firstComponent != null && is_initial_focus_enabled(firstComponent)) {
				firstComponent.requestFocus();
			}
		}

		/**
		 * Qualifying components are editable text components, buttons, ItemSelectables, lists,
		 * tables, trees, and any class whose package description contains the fixed marker text.
		 */
		private static boolean is_initial_focus_enabled(Component aComponent) {
			return (aComponent instanceof JTextComponent && ((JTextComponent) aComponent).isEditable())
					|| aComponent instanceof AbstractButton || aComponent instanceof ItemSelectable
					|| aComponent instanceof JList || aComponent instanceof JTable || aComponent instanceof JTree
					|| aComponent.getClass().getPackage().toString().contains("teamdev");
		}
	}

	/**
	 * Shared, mutable static logger for the package.
	 */
	public static Logger logger = fad.util.LogUtils.getLogger("ima");

}
