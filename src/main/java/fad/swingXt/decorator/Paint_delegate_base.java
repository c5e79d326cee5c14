package fad.swingXt.decorator;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImageOp;
import java.awt.image.VolatileImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * The base class for decoration support in swingXt.
 * It sets up the rendering hints, composite and font before painting, aligns
 * the painted content by the alignment, stretch and insets settings and paints
 * the registered children after the own {@code doPaint} call.
 * When {@link #useCache()} returns true or filters are set, the painting is
 * done into an intermediate volatile image first.
 *
 * @see #setHalign(int)
 * @see #setValign(int)
 * @see SwingConstants
 */
public abstract class Paint_delegate_base<T> implements SwingConstants, Paint_delegate<T> {

    /**
     * The anti aliasing modes which are set as rendering hint before painting.
     */
    public static enum AntiAliasing {

        ON(RenderingHints.VALUE_ANTIALIAS_ON),
        OFF(RenderingHints.VALUE_ANTIALIAS_OFF),
        DEFAULT(RenderingHints.VALUE_ANTIALIAS_DEFAULT);

        Object value;

        private AntiAliasing(Object value) {
            this.value = value;
        }

        public void configure(Graphics2D g2d) {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, value);
        }
    }

    /**
     * The property map for the key/value pair storage.
     */
    private final Map<Object, Object> properties = new HashMap<Object, Object>();
    
    /**
     * The composite instance that will be set into AWT graphics instance.
     */
    private Composite composite;
    
    /**
     * -1 until set. With alignment enabled, calcPos overwrites both fields, so getX and getY
     * return the last computed position.
     */
    private int x = -1, y = -1;
    private AntiAliasing antiAliasing = AntiAliasing.ON;
    private Interpolation interpolation = Interpolation.BICUBIC;
    /**
     * The soft reference lets the garbage collector drop the image under memory pressure. It is
     * then built again on the next paint.
     */
    private SoftReference<VolatileImage> cachedImage;
    private boolean alignment = true;
    private int halign = SwingConstants.CENTER;
    private int valign = SwingConstants.CENTER;
    private boolean keepAspectRatio = false;
    private boolean verticalStretch = false;
    private boolean horizontalStretch = false;
    private boolean stretchPaint = false;
    /**
     * getInsets returns this same object, so changes made to it apply to this delegate directly.
     */
    private Insets insets = new Insets(0, 0, 0, 0);
    /**
     * Never null, because setFilters stores a copy and turns null into an empty array.
     */
    private BufferedImageOp[] filters = new BufferedImageOp[0];
    private final List<Paint_delegate_base> children = new ArrayList<Paint_delegate_base>();
    private boolean dirty = false;
    private boolean caching = false;
    private boolean enabled = true;
    /* Property changes */
    protected PropertyChangeSupport pcs;

    public Paint_delegate_base() {
        super();
        pcs = new PropertyChangeSupport(this);
    }

    public Paint_delegate_base(boolean caching) {
        this();
        setCachingEnabled(caching);
    }

    /**
     * Sets the clip of the graphics instance to the new value and returns the previous
     * clipping value for resetting it to the earlier use.
     *
     * @param g the graphics to be clipped
     * @param newClip the new clipping region
     * @return the previous clipping region, or <code>null</code> if none was set
     */
    protected static Shape mergeClip(Graphics g, Shape newClip) {
        // The new clip is intersected with the old one, so painting can only shrink the visible
        // region. The caller restores the clip with the returned shape, or with null.
        Shape old = g.getClip();
        if (old == null) {
            g.setClip(newClip);
            return null;
        }
        Area area = new Area(old);
        area.intersect(new Area(newClip));
        g.setClip(area);
        return old;
    }

    /**
     * Stores a value into the property map for using it later as key/value
     * value.
     *
     * @param key the key entry for retrieving the setted value
     * @param value the value we want to store
     *
     * @see #has_property(Object)
     */
    public void put_property(Object key, Object value) {
        properties.put(key, value);
    }

    /**
     * Returns an indicator for an existing key in the properties map.
     *
     * @param key the key for retrieving the content of the map
     * @return <code>true</code> when the key is stored in the map
     */
    public boolean has_property(Object key) {
        return properties.containsKey(key);
    }

    /**
     * (Re)Enables the renderer. It will be rendered to the target.
     *
     * @param b the enabled flag marker.
     * @see #isEnabled()
     */
    public void setEnabled(boolean b) {
        // Nothing happens and no event fires when the value is unchanged.
        if (enabled != b) {
            enabled = b;
            /* force repaint */
            setDirty(true);
            // The old value is always the opposite of the new one, because only real changes reach
            // this point.
            pcs.firePropertyChange("enabled", !b, b);
        }
    }

    /**
     * @return the caching
     */
    public boolean isCachingEnabled() {
        return caching;
    }

    /**
     * Enables or disables cache painting. Disabling it clears the cache.
     *
     * @param caching the caching to set
     */
    public void setCachingEnabled(boolean caching) {
        boolean old = isCachingEnabled();
        this.caching = caching;
        pcs.firePropertyChange("caching", old, isCachingEnabled());
        // The cache is cleared on every call that disables caching, even when caching was already
        // off.
        if (!isCachingEnabled()) {
            clearCache();
        }
    }

    /**
     * Adds a new listener to the list of the instances, which waiting for
     * property modifications.
     *
     * @param listener listener waiting for property changes
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    /**
     * Registers an listener for the property key. It will be called if the key
     * is changed on this class by calling the setter method.
     *
     * @param key the property key to register
     * @param listener the listener to notify
     */
    public void addPropertyChangeListener(
            String key, PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(key, listener);
    }

    /**
     * Activate the automatic alignment by depending on the component
     * dimensions for making it easier to align the icons or other elements.
     * If disabled, the values of {@link #setX(int)} and {@link #setY(int)} are used.
     *
     * @param b alignment enablement flag
     */
    public void setAlignmentEnabled(boolean b) {
        this.alignment = b;
    }

    /**
     * Getter for the alignment setting
     * @return flag is <code>true</code> if it is setted
     */
    public boolean isAlignmentEnabled() {
        return alignment;
    }

    /**
     * Removes an registered motification listener for property changes from the
     * list of the entries.
     *
     * @param l the listener we want to remove
     */
    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }

    /**
     * Unregisters the given listener for the given key.
     *
     * @param key the key to remove entry
     * @param l the listener for removing
     */
    public void removePropertyChangeListener(String key, PropertyChangeListener l) {
        pcs.removePropertyChangeListener(key, l);
    }

    /**
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Duplicates are allowed, and a child added twice is painted twice. remove drops only the
     * first occurrence.
     */
    public void add(Paint_delegate_base next) {
        this.children.add(next);
    }

    public void clearCache() {
        // The soft reference may already be cleared. flush releases the resources of an image that
        // is still held.
        VolatileImage image = cachedImage == null ? null : cachedImage.get();
        if (image != null) {
            image.flush();
        }
        cachedImage = null;
    }

    public void remove(Paint_delegate_base next) {
        this.children.remove(next);
    }

    /**
     * @param filters the filters to set
     */
    public void setFilters(BufferedImageOp... filters) {
        // A null array or no arguments gives an empty array, so paint takes the direct path unless
        // useCache returns true.
        this.filters = new BufferedImageOp[filters == null ? 0 : filters.length];
        if (filters != null) {
            System.arraycopy(filters, 0, this.filters, 0, filters.length);
        }
    }

    public BufferedImageOp[] getFilters() {
        // Returns a copy, so callers cannot change the filters in place.
        BufferedImageOp[] op = new BufferedImageOp[filters.length];
        System.arraycopy(filters, 0, op, 0, op.length);
        return op;
    }

    /**
     * The interpolation types which are set as rendering hint before painting.
     *
     * @see RenderingHints#KEY_INTERPOLATION
     * @see RenderingHints#VALUE_INTERPOLATION_BICUBIC
     * @see RenderingHints#VALUE_INTERPOLATION_BILINEAR
     */
    public static enum Interpolation {
        BICUBIC(RenderingHints.VALUE_INTERPOLATION_BICUBIC),
        BILINEAR(RenderingHints.VALUE_INTERPOLATION_BILINEAR),
        NEAREST_NEIGHBOR(RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR),
        AREA_AVERAGING(RenderingHints.VALUE_INTERPOLATION_BICUBIC);

        Object value;

        private Interpolation(Object value) {
            this.value = value;
        }

        public void configure(Graphics2D g2d) {
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, value);
        }
    }

    /**
     * Sets the anti aliasing rendering hint for activate and deactivate anti
     * aliasing.
     *
     * @param ali the antiAliasing to set
     * @see RenderingHints#KEY_ANTIALIASING
     */
    public void setAntiAliasing(AntiAliasing ali) {
        this.antiAliasing = ali;
    }

    /**
     * Returns the horizontal alignment, one of the values LEFT,
     * RIGHT and CENTER from {@link SwingConstants}.
     *
     * @return the halign
     * @see SwingConstants
     */
    public int getHalign() {
        return this.halign;
    }

    /**
     * Align the delegate in horizontal alignment by using the values LEFT,
     * RIGHT and CENTER from {@link SwingConstants}.
     *
     * @param halign the halign to set
     * @see SwingConstants
     */
    public void setHalign(int halign) {
        this.halign = halign;
        setDirty(true);
    }

    /**
     * You can specify the horizontal stretch on child painters
     *
     * @return the hStretch
     */
    public boolean isHorizontalStretch() {
        return horizontalStretch;
    }

    /**
     * You can specify the horizontal stretch on child painters
     *
     * @param hStretch the hStretch to set
     */
    public void setHorizontalStretch(boolean hStretch) {
        this.horizontalStretch = hStretch;
    }

    /**
     * Returns the vertical alignment, one of the values TOP,
     * BOTTOM and CENTER from {@link SwingConstants}.
     *
     * @return valign the vertical alignment
     * @see SwingConstants
     */
    public int getValign() {
        return this.valign;
    }

    /**
     * Some of the delegates can paint the decoration at full width and height.
     *
     * @return the paintStretched
     */
    public boolean isPaintStretched() {
        return this.stretchPaint;
    }

    /**
     * Some of the delegates can paint the decoration at full width and height.
     *
     * @param paintStretched the paintStretched to set
     */
    public void setPaintStretched(boolean paintStretched) {
        this.stretchPaint = paintStretched;
        setDirty(true);
    }

    /**
     * Calculates the position of the icon/image affected thru this delegate.
     * The result is based on the stretch, aspect ratio and alignment
     * settings. If alignment is disabled, the stored x and y values are used.
     *
     * @param srcWidth the width of the icon resp. image to be painted
     * @param srcHeight the height of the icon to be alignment by
     * @param destWidth the width of the destination area
     * @param destHeight the height of the destination area
     * @return {@link Rectangle} the direct result
     */
    protected Rectangle calcPos(int srcWidth, int srcHeight,
            int destWidth, int destHeight) {
        // Example: source 40x20, destination 100x50, no insets, both axes CENTER gives x 30, y 15,
        // size 40x20.
        Rectangle r = new Rectangle();
        /* define the size in <code>r</code> */
        r.width = srcWidth;
        r.height = srcHeight;

        if (isHorizontalStretch()) {
            r.width = destWidth - insets.left - insets.right;
        }
        if (isVerticalStretch()) {
            r.height = destHeight - insets.top - insets.bottom;
        }

        // Keeping the aspect ratio replaces the stretched size and ignores the insets. Example:
        // source 40x20 in 100x80 gives f = min(2.5, 4) = 2.5 and a size of 100x50.
        if (isKeepAspectRatioEnabled()) {
            float fw = (float) destWidth / srcWidth;
            float fh = (float) destHeight / srcHeight;
            float f = Math.min(fw, fh);
            r.width = (int) (srcWidth * f);
            r.height = (int) (srcHeight * f);
        }
        // align the size
        if (isAlignmentEnabled()) {
            /* calculate and set the x-coord */
            r.x = calcX(r.width, destWidth);
            /* calculate and set the y-coord */
            r.y = calcY(r.height, destHeight);
        } else {
            // These are -1 unless setX, setY or an earlier aligned calcPos call changed them.
            r.x = x;
            r.y = y;
        }
        return r;
    }

    /**
     * Calculate the destination x position, which is the
     * offset to the source left point. Takes the insets into consideration. <br>
     * The destination rectangle is calculated with this manner:
     * 
     * <pre>
     * [Left].....[Center].....[Right]
     * 
     * src = [0,0,srcWidth,srcHeight]
     * dst = [x,y,srcWidth,srcHeight]
     * </pre>
     * 
     * @param srcWidth the source width
     * @param destWidth the destination (aligmnent) width
     * @return x direct result
     */
    private int calcX(int srcWidth, int destWidth) {
        // Writes the field x as a side effect. An halign other than LEFT, CENTER or RIGHT gives 0.
        x = 0;
        /* Left right contraints */
        if (getHalign() == LEFT) {
            x = 0;
            x += insets.left;
        }
        if (getHalign() == CENTER) {
            // Example: destination 101, source 40 and insets.left 5 give 30 + 5 = 35, since
            // integer division truncates.
            x = (destWidth - srcWidth) / 2;
            x += insets.left;
        }
        if (getHalign() == RIGHT) {
            x = destWidth - srcWidth;
            x -= insets.right;
        }
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }
    
    /**
     * The alignment depend x position in its location value. So we directly can
     * know the setted value by returning the current value.
     * @return x the alignment depending position
     */
    public int getX() {
        return x;
    }

    /**
     * The alignment depend y position in its location value. So we directly can
     * know the setted value by returning the current value.
     * @return y the alignment depending position
     */
    public int getY() {
        return y;
    }

    /**
     * Calculate the y coordinate
     *
     * @param srcHeight is the size of the painter area
     * @param destHeight is the size of the destination
     * @return Integer the position in the component
     */
    private int calcY(int srcHeight, int destHeight) {
        // Writes the field y as a side effect. A valign other than TOP, CENTER or BOTTOM gives 0.
        y = 0;
        /* TOP, BOTTOM, CENTER */
        if (getValign() == TOP) {
            y = 0;
            y += insets.top;
        }
        if (getValign() == CENTER) {
            y = (destHeight - srcHeight) / 2;
            y += insets.top;
        }
        if (getValign() == BOTTOM) {
            // Example: destination 50, source 20 and insets.bottom 3 give 27.
            y = destHeight - srcHeight;
            y -= insets.bottom;
        }
        return y;
    }

    /**
     * @param valign the valign to set
     */
    public void setValign(int valign) {
        this.valign = valign;
    }

    /**
     * You can specify the vertical stretch on child painters
     *
     * @return the vStretch
     */
    public boolean isVerticalStretch() {
        return verticalStretch;
    }

    /**
     * @return whether the aspect ratio is kept when calculating the position
     */
    public boolean isKeepAspectRatioEnabled() {
        return this.keepAspectRatio;
    }

    public void setKeepAspectRatioEnabled(boolean keepAspect) {
        this.keepAspectRatio = keepAspect;
    }

    /**
     * You can specify the vertical stretch on child painters
     *
     * @param vStretch the vStretch to set
     */
    public void setVerticalStretch(boolean vStretch) {
        this.verticalStretch = vStretch;
    }

    /**
     * @return the antiAliasing
     */
    public AntiAliasing getAntiAliasing() {
        return antiAliasing;
    }

    /**
     * Used by the default
     * {@link fad.swingXt.decorator.Paint_delegate_base#paint(Graphics2D, Object, int, int) caching behavior}.
     *
     * @return cache use, default = false
     */
    public boolean useCache() {
        return false;
    }

    /**
     * Main method for {@code Paint_delegate} painting process. This is the
     * default implementation for caching and aggregation into painting phase. <br>
     * The painting goes through an intermediate image when useCache returns
     * true or filters are set. Aggregation is done by list traversal of
     * {@code children} instances.
     *
     * @param g2d the graphics context for the paint of the component
     * @param comp generic object which may be rendered
     * @param width the width of the area
     * @param height the height of the area
     */
    @Override
    public void paint(Graphics2D g2d, T comp, int width, int height) {
        // A disabled delegate paints neither itself nor its children, and the dirty flag stays as
        // it is.
        if (!isEnabled()) {
            return;
        }
        // The hints are set before either path, so the direct path paints with this delegate's
        // composite, font and hints.
        createRenderingHints(g2d, comp);

        if (!useCache() && filters.length <= 0) {
            /* first do the painting yourself */
            doPaint(g2d, comp, width, height);
            /* afterwards painting the children */
            for (Paint_delegate_base next : getChildren()) {
                // Children paint after doPaint, in list order, so later children draw on top.
                next.paint(g2d, comp, width, height);
            }
        } else {

            VolatileImage image = cachedImage == null ? null : cachedImage.get();
            // The image is built again when the soft reference was cleared, when the size changed,
            // or when isDirty reports true.
            if (image == null || image.getWidth() != width
                    || image.getHeight() != height
                    || isDirty()) {
                // A translucent image keeps unpainted pixels transparent when it is drawn onto
                // g2d.
                image = fad.swingXt.graphics.Graphics
                        .createCompatibleVolatileImage(
                                width, height, Transparency.TRANSLUCENT);
                Graphics2D buffered = image.createGraphics();
                try {
                    // A fresh image graphics has none of g2d's settings, so the hints are applied
                    // again.
                    createRenderingHints(buffered, comp);
                    /* first do the painting yourself */
                    doPaint(buffered, comp, width, height);

                    /* afterwards painting the children */
                    for (Paint_delegate_base next : getChildren()) {
                        next.paint(buffered, comp, width, height);
                    }
                } finally {
                    buffered.dispose();
                }
                // The image is kept only when useCache returns true. With filters alone, a new
                // image is made on each paint.
                if (useCache()) {
                    cachedImage = new SoftReference<VolatileImage>(image);
                }
            }
            // Drawn at the origin of g2d's current transform, without scaling.
            g2d.drawImage(image, 0, 0, null);
        }
        /* Clean the dirty bit for this context */
        setDirty(false);
    }

    protected boolean isDirty() {
        return true;
    }

    /**
     * Update dirty flag.
     *
     * @param forceCache cache update flag
     */
    public void setDirty(boolean forceCache) {
        this.dirty = forceCache;
    }

    /**
     * Getter for all children.
     * 
     * @return list of all children
     */
    public List<Paint_delegate_base> getChildren() {
        return children;
    }

    /**
     * The doPaint method is the workhorse for every painter. It is called by
     * {@link #paint(Graphics2D, Object, int, int)} after the rendering hints
     * have been set up.
     *
     * @param g2d {@link Graphics2D} the current graphics instance
     * @param comp generic typed object in this case usually JComponent
     * @param width the width of the area
     * @param height the height of the area
     *
     * @see #paint(Graphics2D, Object, int, int)
     */
    public abstract void doPaint(Graphics2D g2d, T comp, int width, int height);

    /**
     * Set default rendering hints like composite, font, interpolation and
     * anti aliasing.
     *
     * @param g2d the graphics to configure
     * @param comp the painted object; its font is used if it is a JComponent
     */
    protected void createRenderingHints(Graphics2D g2d, T comp) {

        // A null composite resets to opaque SRC_OVER and overwrites any composite already set on
        // g2d.
        if (getComposite() != null) {
            g2d.setComposite(getComposite());
        } else {
            g2d.setComposite(AlphaComposite
                    .getInstance(AlphaComposite.SRC_OVER, 1.0f));
        }

        /* update the font information */
        if (comp instanceof JComponent) {
            JComponent jcomp = (JComponent) comp;
            // Only a JComponent supplies a font; otherwise g2d keeps its current one.
            g2d.setFont(jcomp.getFont());
        }

        getAntiAliasing().configure(g2d);
        getInterpolation().configure(g2d);
    }

    /**
     * @param composite the composite to set
     */
    public void setComposite(Composite composite) {
        this.composite = composite;
    }

    /**
     * @return the composite
     */
    public Composite getComposite() {
        return composite;
    }

    /**
     * @return the interpolation
     * @see #createRenderingHints(Graphics2D, Object)
     */
    public Interpolation getInterpolation() {
        return interpolation;
    }

    /**
     * Set the interpolation type
     *
     * @param intp the interpolation to set
     * @see #createRenderingHints(Graphics2D, Object)
     */
    public void setInterpolation(Interpolation intp) {
        this.interpolation = intp;
    }

    /**
     * Gets the insets for the painted area to consider all settings for
     * rendering it.
     *
     * @return the insets
     */
    public Insets getInsets() {
        return insets;
    }

    /**
     * Set the insets for painted area.
     * @param insets the insets to set
     */
    public void setInsets(Insets insets) {
        this.insets = insets;
    }

    /**
     * Returns the snapped paint for the given region.<br>
     * A GradientPaint whose direction is near a multiple of 45 degrees gets
     * its points snapped to the corners or edges of the region.
     * @param p the paint to snap
     * @param effectWidth the width of the region
     * @param effectHeight the height of the region
     * @return the snapped paint, or the given paint if it is not a GradientPaint
     */
    protected Paint calculateSnappedPaint(final Paint p, int effectWidth, int effectHeight) {

        // A null paint is returned unchanged.
        if (p == null) {
            return p;
        }

        if (p instanceof GradientPaint) {
            GradientPaint gp = (GradientPaint) p;
            Point2D p1 = gp.getPoint1();
            Point2D p2 = gp.getPoint2();

            /* Snap the points */
            Point2D[] points = adjustPoints(new Point2D[]{p1, p2}, effectWidth, effectHeight);
            // Colors and the cyclic flag are kept; only the two points change.
            return new GradientPaint(points[0], gp.getColor1(), points[1], gp.getColor2(), gp.isCyclic());
        }
        return p;
    }

    /**
     * Returns radians in [0, 2pi) with y pointing down. Example: (0,0) to (-10,0) gives pi, which
     * is 180 degrees. (0,0) to (0,-10) gives -pi/2 from the infinite slope and then 3pi/2, which
     * is 270 degrees. Two equal points give NaN.
     */
    private double calcAngle(final Point2D p1, final Point2D p2) {
        double dx = p2.getX() - p1.getX();
        double dy = p2.getY() - p1.getY();

        double angle = Math.atan(dy / dx);
        // atan only covers (-pi/2, pi/2), so a leftward direction needs pi added to reach the
        // opposite half.
        if (dx < 0) {
            /* Correct the range to which are defined in [0,2pi]*/
            angle += Math.PI;
        }
        if(angle < 0) {
            /* Correct the range to expect only to pos. values*/
            angle += 2* Math.PI;
        }
        if(angle > 2* Math.PI){
            angle -= 2 * Math.PI;
        }
        
        return angle;
    }
    
    private Point2D[] adjustPoints(final Point2D[] p, int width, int height) {

        Point2D p1 = p[0];
        Point2D p2 = p[1];
        // Angles within 1 degree of a multiple of 45 are snapped, and angles just below 360 count
        // as 0. The checks are independent, but the 1 degree windows do not overlap, so at most
        // one applies. Other angles keep their original points.
        double angle = calcAngle(p1, p2);
        double angle_decimal = Math.toDegrees(angle);
      
        /* Provide errors of +-1 degree */
        double v = 1.0;
        
        // near 0 degree or 360 degrees
        if (Math.abs(angle)<Math.toRadians(v) ||
                Math.abs(angle) > Math.toRadians(360-v)) {
            /* left to right */
            p1 = new Point2D.Float(0,0);
            p2 = new Point2D.Float(width,0);
        }
        // near 45 degree
        if (isNear(angle_decimal, 45, v)) {
            /* top left to bottom right */
            p1 = new Point2D.Float(0,0);
            // Snapping uses the whole region, so the gradient always spans corner to corner or
            // edge to edge. Example: 44.5 degrees in 200x100 becomes (0,0) to (200,100).
            p2 = new Point2D.Float(width,height);
        }
        // near 90 degrees
        if (isNear(angle_decimal, 90, v)) {
            /* top to bottom */
            p1 = new Point2D.Float(0,0);
            p2 = new Point2D.Float(0,height);
        }
        /* nearer 135 degree */
        if(isNear(angle_decimal, 135, v)) {
            p1 = new Point2D.Float(width,0);
            p2 = new Point2D.Float(0,height);
        }
        if(isNear(angle_decimal, 180, v)) {
            p1 = new Point2D.Float(width,0);
            p2 = new Point2D.Float(0,0);
        }
        if(isNear(angle_decimal, 225, v)) {
            p1 = new Point2D.Float(width,height);
            p2 = new Point2D.Float(0,0);
        }
        if(isNear(angle_decimal, 270, v)) {
            p1 = new Point2D.Float(0,height);
            p2 = new Point2D.Float(0,0);
        }
        if(isNear(angle_decimal, 315, v)) {
            p1 = new Point2D.Float(0,height);
            p2 = new Point2D.Float(width,0);
        }

        return new Point2D[]{p1, p2};
    }
    /** Checks whether the angle lies within the error of the reference angle nio. */
    private boolean isNear(double angle_decimal, double nio, double error) {        
        // The comparison is strict, so an angle exactly 1 degree off does not count as near.
        return Math.abs(nio-Math.abs(angle_decimal))<error;
    }
}
