/*
 * Panel that sizes itself against an enclosing scroll pane's viewport according to a
 * ScrollBarHint, and that acts as a binding context. The Scrollable methods ask the hint whether
 * width and height follow the viewport. getPreferredSize routes through the hint once
 * configure_enclosing_scroll_pane has found a viewport parent. Preferred and minimum sizes are
 * cached until invalidate, addNotify or removeNotify clears them. Every BindingContext call is
 * forwarded to one Binding_context_default, which is released when the panel leaves its parent.
 */
package fad.swingXt;

import fad.swingXt.binding.Binding;
import fad.swingXt.binding.BindingContext;
import fad.swingXt.binding.BindingContextListener;
import fad.swingXt.binding.Binding_context_default;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.PanelUI;
import javax.swing.plaf.UIResource;

/**
 * Special version of <code>JPanel</code> that implements <code>Scrollable</code>
 * and <code>BindingContext</code>.
 *<p>Inside a <code>JScrollPane</code> viewport the panel adjusts its size
 * according to its {@link ScrollBarHint}.
 * </p><p>The <code>BindingContext</code> implementation can be used to manage
 * visual bindings.
 * </p>
 */

@Deprecated
public class LegacyPanel extends Swing_panel implements Scrollable, BindingContext
{
        /**
         * Cached results of the size getters. Callers always get copies, so changing a returned
         * Dimension cannot alter the cache.
         */
        private Dimension cachedPref = null;
        private Dimension cachedMin = null;

    @Override
    public Dimension getPreferredSize() {
        Dimension s;

        if (cachedPref != null)
            return new Dimension(cachedPref);

        // The hint's getPreferredSize calls back into this method. doGetPrefSize sends that nested
        // call to super.getPreferredSize so it does not recurse, and the finally block clears the
        // flag even if the hint throws. The nested call also fills cachedPref, and the assignment
        // below overwrites that with the hint's result.
        if (hasEnclosingScrollPane() && !this.doGetPrefSize) {
            this.doGetPrefSize = true;
            try {
                s = getScrollBarHint().getPreferredSize(this);
            } finally {
                this.doGetPrefSize = false;
            }
        } else
            s = super.getPreferredSize();

        cachedPref = s;
        return new Dimension(s);
    }

        @Override
        public Dimension getMinimumSize() {
        if (cachedMin != null)
            return new Dimension(cachedMin);

        cachedMin = super.getMinimumSize();
        return new Dimension(cachedMin);
    }

    @Override
    public void invalidate() {
        this.cachedPref = null;
        this.cachedMin = null;
        super.invalidate();
    }

    @Override
    public void addNotify() {
        this.cachedPref = null;
        this.cachedMin = null;
        super.addNotify();
    }

    @Override
    public void removeNotify() {
        this.cachedPref = null;
        this.cachedMin = null;
        super.removeNotify();
        // The binding context is released after Swing's own removal work. The field is final, so a
        // panel added again keeps the same released context.
        this.ctx.release();
    }

    /**
     * Decides per axis whether the panel follows the viewport size. With a negative orientation,
     * both axes return the track flag. With any other orientation, each axis asks
     * isSmallerThanParent, which the fit variants override.
     */
    public static class ScrollBarHint {

    private final boolean track;
    private final int orientation;

    /**
     * Tracks neither axis, so the viewport scrolls both ways whenever the panel is larger.
     */
    public static ScrollBarHint NONE = new ScrollBarHint(false);


    /**
     * Tracks both axes, so the panel always takes the viewport's size and never scrolls.
     */
    public static ScrollBarHint FIT = new ScrollBarHint(true);
    /**
     * The parent panel will fill the available width and gets a horizontal
     * scroll bar if the size is too big.
     */
    public static ScrollBarHint HORIZONTAL_FIT = new ScrollBarHint(SwingConstants.HORIZONTAL){
        // Width is tracked while the viewport is at least as wide as the minimum width. For
        // example, with a minimum width of 400, a 500-wide viewport stretches the panel to 500,
        // while a 300-wide one stops tracking and a horizontal bar appears. Height is tracked only
        // while the parent is taller than the preferred height.
        @Override
        protected boolean isSmallerThanParent(JComponent comp, int axis) {
            if (axis == SwingConstants.HORIZONTAL) {
                if (comp instanceof JPanel && comp.getParent() instanceof JViewport) {
                    JViewport viewport =  (JViewport)comp.getParent();
                    PanelUI ui = ((JPanel)comp).getUI();

                    Dimension minimalSize = comp.getMinimumSize();
                    int viewWidth = viewport.getWidth();
                    if (minimalSize == null)
                        minimalSize = ui.getMinimumSize(comp);
                    if (comp.getMaximumSize() == null) {
                        Dimension maximumSize = comp.getMaximumSize();
                    }
                    return viewWidth >= minimalSize.width;
                } else return false;
            } else
                return comp.getParent() != null ? comp.getParent().getHeight() > comp.getPreferredSize().height : false;
        }};

    /**
     * Height is always tracked, so this hint never scrolls vertically. Width is tracked only while
     * the parent is wider than the preferred width.
     */
    public static ScrollBarHint VERTICAL_FIT = new ScrollBarHint(SwingConstants.HORIZONTAL){
        @Override
        protected boolean isSmallerThanParent(JComponent comp, int axis) {
            if (axis == SwingConstants.VERTICAL) {
                return true;
            } else
                return comp.getParent() != null ? comp.getParent().getWidth() > comp.getPreferredSize().width : false;
        }
    };

    private ScrollBarHint(int orientation) {
        this(false, orientation);
    }

    private ScrollBarHint(boolean track) {
        this(track, -1);
    }

    private ScrollBarHint(boolean track, int orientation) {
        this.track = track;
        this.orientation = orientation;
    }

    /**
     * Returns if the component is smaller than the viewport in the specified axis
     * @param comp the component
     * @param axis the axis
     * @return true if the viewport is tracking the parent size
     */
    protected boolean isSmallerThanParent(JComponent comp, int axis) {
        return track;
    }

    /**
     * These two choose between the fixed flag and the per-axis test. They are reached from the
     * Scrollable tracking methods and from getPreferredSize below.
     */
    private boolean getTrackParentWidth(JComponent comp) {
        if (this.orientation < 0) {
            return track;
        } else {
            return isSmallerThanParent(comp, SwingConstants.HORIZONTAL);
        }
    }

    private boolean getTrackParentHeight(JComponent comp) {
        if (this.orientation < 0) {
            return track;
        } else {
            return isSmallerThanParent(comp, SwingConstants.VERTICAL);
        }
    }

    /**
     * Changes only an untracked axis, and only for a JPanel inside a JViewport. That axis takes
     * the minimum size whenever the viewport is non-zero and smaller than the minimum. Example:
     * preferred 500x600, minimum 400x100, viewport 300x700 with width untracked gives 400x600.
     */
    public Dimension getPreferredSize(JComponent component) {
        Dimension pref = component.getPreferredSize();
        if (component.getParent() instanceof JViewport && component instanceof JPanel) {
            JViewport viewport = (JViewport) component.getParent();

            PanelUI ui = ((JPanel) component).getUI();
            int viewWidth, viewHeight, parentWidth, parentHeight;
            viewWidth = pref.width;
            viewHeight = pref.height;
            Dimension minimalSize = component.getMinimumSize();
            // If getMinimumSize returns null, the UI delegate's minimum is used instead.
            if (minimalSize == null) {
                minimalSize = ui.getMinimumSize(component);
            }

            if (!getTrackParentWidth(component)) {
                parentWidth = viewport.getWidth();
                // A zero width means the viewport has not been laid out yet, so the preferred
                // width is kept.
                if (parentWidth != 0 && parentWidth < minimalSize.width) viewWidth = minimalSize.width;
            }
            if (!getTrackParentHeight(component)) {
                parentHeight = viewport.getHeight();
                if (parentHeight != 0 && parentHeight < minimalSize.height) viewHeight = minimalSize.height;
            }
            if (viewWidth != pref.width || viewHeight != pref.height)
                pref = new Dimension(viewWidth, viewHeight);
        }
        return pref;
    }
}

   /**
    * The bar hint for scrolling (default is {@link ScrollBarHint#HORIZONTAL_FIT})
    */
   private ScrollBarHint scrollBarHint = ScrollBarHint.HORIZONTAL_FIT;

   /**
    * Set only by configure_enclosing_scroll_pane. Until that runs, getPreferredSize uses the plain
    * panel size.
    */
   private boolean hasEnclosingScrollPane = false;

   /**
    * Returns the scrollbar hint for scrolling (default is {@link ScrollBarHint#HORIZONTAL_FIT})
    * @return the hint
    * @see #scrollBarHint
    */
   public ScrollBarHint getScrollBarHint() {
      return scrollBarHint;
   }

   /**
    * Sets the scrollbar hint. This will revalidate the panel
    * @param scrollBarHint the hint
    * @see #scrollBarHint
    */
   public void setScrollBarHint(ScrollBarHint scrollBarHint) {
      // Setting the same hint again does nothing. A new hint triggers revalidate, because the
      // tracking answers and the cached sizes depend on the hint.
      if (getScrollBarHint() == scrollBarHint) return;
      this.scrollBarHint = scrollBarHint;
      revalidate();
   }

   public LegacyPanel() {
      super();
      init();
   }

   public LegacyPanel(boolean isDoubleBuffered) {
      super(isDoubleBuffered);
      init();
   }

   public LegacyPanel(LayoutManager layout, boolean isDoubleBuffered) {
      super(layout, isDoubleBuffered);
      init();
   }

   public LegacyPanel(LayoutManager layout) {
      super(layout);
      init();
   }

   private void init() {
      // Copying the UI colour into a plain Color means the background is not a UIResource, so a
      // later look-and-feel update leaves it in place. This needs "Panel.background" to be
      // defined, or the colour lookup gives null and the next line throws.
      setOpaque(true);
      //default background color, always opaque
      Color color = UIManager.getColor("Panel.background");
      setBackground(new Color(color.getRed(), color.getGreen(), color.getBlue()));

   }



   // interface Scrollable
   public Dimension getPreferredScrollableViewportSize()
   {
        return getPreferredSize();
   }
   /**
    * One block is a full visible width or height. For example, a visible height of 350 scrolls by
    * 350, and any other orientation throws.
    */
   public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
      if (orientation == SwingConstants.VERTICAL)
         return  visible.height;
      else if (orientation == SwingConstants.HORIZONTAL)
         return  visible.width;
      else
         throw new IllegalArgumentException("invalid orientation");
   }

    public boolean getScrollableTracksViewportHeight() {
      return getScrollBarHint().getTrackParentHeight(this);
   }
   public boolean getScrollableTracksViewportWidth() {
      return getScrollBarHint().getTrackParentWidth(this);
    }
   public int getScrollableUnitIncrement(Rectangle visible,
                                         int orientation,
                                         int direction) {
      // One unit is a tenth of a block, using integer division, so a visible height of 350 gives a
      // unit of 35.
      return getScrollableBlockIncrement(visible, orientation, direction)/10;
   }

   private final boolean hasEnclosingScrollPane() {
      return hasEnclosingScrollPane;
   }

   /**
    * Configures the enclosing scroll pane.
    */
   protected void configure_enclosing_scroll_pane()
   {
        // Whenever the parent is a JViewport, the flag is set before the scroll pane checks. It
        // stays set even when this panel is not the viewport's main view.
        Container p = getParent();
        if (p instanceof JViewport) {
            hasEnclosingScrollPane = true;
            Container gp = p.getParent();

            if (gp instanceof JScrollPane) {
                JScrollPane scrollPane = (JScrollPane)gp;
                // Make certain we are the viewPort's view and not, for
                // example, the rowHeaderView of the scrollPane -
                // an implementor of fixed columns might do this.
                JViewport viewport = scrollPane.getViewport();
                if (viewport == null || viewport.getView() != this) {
                    return;
                }
                Border border = scrollPane.getBorder();
                // A border set by the application is kept. Only a missing border or one that came
                // from the look and feel is replaced with the UIManager border.
                if (border == null || border instanceof UIResource) {
                    scrollPane.setBorder(UIManager.getBorder("INPanel.scrollPaneBorder"));
                }
            }
        } else
            hasEnclosingScrollPane = false;
    }


   /**
    * Re-entry guard used only by getPreferredSize.
    */
   private boolean doGetPrefSize = false;


   /**
    * All binding state lives in this one delegate, which is created with this panel as its
    * component.
    */
   private final Binding_context_default ctx = new Binding_context_default(this);

   @Override
   public Binding bind(JComponent c, String propertyName, Object property, boolean nested) {
      return this.ctx.bind(c, propertyName, property, nested);
   }

   @Override
   public void unbind(JComponent c) {
      this.ctx.unbind(c);
   }

   @Override
   public Binding getBinding(JComponent c) {
      return this.ctx.getBinding(c);
   }

   @Override
   public Collection<Binding> getBindings() {
      return this.ctx.getBindings();
   }

   @Override
   public Set<Binding> getAllBindings() {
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
   public List<BindingContext> getChildrenContexts() {
      return this.ctx.getChildrenContexts();
   }

   @Override
   public void addBindingContextListener(BindingContextListener listener) {
      this.ctx.addBindingContextListener(listener);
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
   public void removeBindingContextListener(BindingContextListener listener) {
      this.ctx.removeBindingContextListener(listener);
   }

}
