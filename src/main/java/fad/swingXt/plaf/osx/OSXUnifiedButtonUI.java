/*
 * Draws a button from up to three image pieces so that several buttons can sit side by side as one
 * segmented control: a fixed left cap, a middle piece stretched across the width, and a fixed
 * right cap. The static block loads the images once per class and registers them, tinting them
 * first when SystemUtil.is_mac() is false. installDefaults stacks the pieces on the button's
 * background layers according to the compound type given to the constructor. The mouse listener
 * switches every piece to its hover image on enter, switches it back on exit, and repaints. Sizing
 * keeps the height at a scaled 24 and the width at no less than a scaled 32.
 */
package fad.swingXt.plaf.osx;

import fad.lang.Types;
import fad.swingXt.Swing;
import fad.swingXt.Swing_dimension;
import fad.swingXt.Swing_insets;
import fad.swingXt.decorator.AbstractPathPaintDelegate;
import fad.swingXt.decorator.ImagePaintDelegate;
import fad.swingXt.decorator.Paint_delegate_support_default;
import fad.swingXt.decorator.Painter_support;
import fad.swingXt.decorator.Rectangle_painter;
import fad.swingXt.decorator.filter.ColorTintFilter;
import fad.swingXt.resource.GUIResources;
import fad.swingXt.resource.impl.Image_registry;
import fad.util.SystemUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * Unified Button look & feel glued together
 *
 */
public class OSXUnifiedButtonUI extends BasicButtonUI {
    /**
     * Position of a button within a joined row; a null type, which the no-argument constructor
     * leaves, means a standalone button that draws all three pieces.
     */
    public enum CompoundButtonType {LEFT, CENTER, RIGHT};

    private CompoundButtonType compoundButtonType = null;
    /**
     * Registry keys for the normal pieces and, with the _A suffix, for the pieces shown while the
     * pointer is over the button.
     */
    public static final String IMG_TB_LEFT      = "img_tb_left";
    public static final String IMG_TB_RIGHT     = "img_tb_right";
    public static final String IMG_TB_CENTER    = "img_tb_center";
    public static final String IMG_TB_LEFT_A    = "img_tb_left_active";
    public static final String IMG_TB_RIGHT_A   = "img_tb_right_active";
    public static final String IMG_TB_CENTER_A  = "img_tb_center_active";

    /**
     * Read back from the registry once it is filled; the painters start from the normal images and
     * the listener swaps in the _A ones.
     */
    private static final Image leftImage;
    private static final Image rightImage;
    private static final Image centerImage;
    private static final Image leftImageA;
    private static final Image rightImageA;
    private static final Image centerImageA;

    static {
        // Runs once when the class loads: each image is put into the registry under its key first,
        // and only then are the static fields looked up by key, so the puts must stay ahead of the
        // gets.
        final Image_registry filter = GUIResources.getImageRegistry();
        filter.put(IMG_TB_LEFT,     createImage(OSXUnifiedButtonUI.class, "images/btt-l-l.png"));
        filter.put(IMG_TB_RIGHT,    createImage(OSXUnifiedButtonUI.class, "images/btt-l-r.png"));
        filter.put(IMG_TB_CENTER,   createImage(OSXUnifiedButtonUI.class, "images/btt-l-m.png"));
        filter.put(IMG_TB_LEFT_A,   createImage(OSXUnifiedButtonUI.class, "images/btt-l-l.png"));
        filter.put(IMG_TB_RIGHT_A,  createImage(OSXUnifiedButtonUI.class, "images/btt-l-r.png"));
        filter.put(IMG_TB_CENTER_A, createImage(OSXUnifiedButtonUI.class, "images/btt-l-m.png"));

        leftImage    = GUIResources.getImage(IMG_TB_LEFT);
        rightImage   = GUIResources.getImage(IMG_TB_RIGHT);
        centerImage  = GUIResources.getImage(IMG_TB_CENTER);
        leftImageA   = GUIResources.getImage(IMG_TB_LEFT_A);
        rightImageA  = GUIResources.getImage(IMG_TB_RIGHT_A);
        centerImageA = GUIResources.getImage(IMG_TB_CENTER_A);
    }

    /**
     * The painters belong to the UI instance, so buttons installed with the same instance share
     * them and switch hover images together.
     */
    private LeftPaintDelegate leftPainter = new LeftPaintDelegate();
    private RightPaintDelegate rightPainter = new RightPaintDelegate();
    private CenterPaintDelegate centerPainter = new CenterPaintDelegate();
    private boolean drawSeparator = false;

    public OSXUnifiedButtonUI(final CompoundButtonType t) {
        this(t, false);
    }

    public OSXUnifiedButtonUI(final CompoundButtonType t, final boolean sep) {
        this.compoundButtonType = t;
        this.centerPainter = new CenterPaintDelegate();
        this.drawSeparator = sep;

        leftPainter = new LeftPaintDelegate();
        rightPainter = new RightPaintDelegate();
        // Built again after compoundButtonType and drawSeparator are set, because
        // CenterPaintDelegate reads both in its constructor to pick its insets and to decide
        // whether to add a separator; the painters from the field initializers saw a null type and
        // no separator.
        centerPainter = new CenterPaintDelegate();
    }

    /**
     * Loads the image and, when SystemUtil.is_mac() is false, converts it to a BufferedImage and
     * returns the output of a ColorTintFilter at strength 0.5; otherwise the loaded image is
     * returned as it is.
     */
    public  static final Image createImage(final Object o, final String path){
        final Image res = SystemUtil.createImage(o, path);

        if(!SystemUtil.is_mac()){
            final BufferedImage b = SystemUtil.toBufferedImage(res);
            final Color c = Types.decodeColor("#CCD7E0");
            return new ColorTintFilter(c, 0.5f).filter(b, null);
        } else {
            return res;
        }
    }

    private final Listener listener = new Listener();

    /**
     * Leaves compoundButtonType null, so installDefaults stacks all three pieces and the middle
     * piece is inset 5 pixels on both sides.
     */
    public OSXUnifiedButtonUI() {
        super();
    }

    @Override
    public Dimension getPreferredSize(final JComponent c) {
        final AbstractButton b = (AbstractButton) c;
        // Width is the larger of the basic icon-and-text preferred width and a scaled 32: a basic
        // width of 50 gives 50, and a basic width of 20 gives 32. Height ignores the content.
        final int width = Math.max(Swing_dimension.create(BasicGraphicsUtils.getPreferredButtonSize(b, b.getIconTextGap())).width, Swing.scale(32));

        return new Swing_dimension(width, Swing.scale(24));
    }

    @Override
    public Dimension getMinimumSize(final JComponent c) {
        // Unlike the preferred size, the minimum does not go through Swing.scale.
        return new Swing_dimension(24, 24);
    }

    @Override
    public Dimension getMaximumSize(final JComponent c) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    protected void installListeners(final AbstractButton b) {
        super.installListeners(b);
        // The hover listener; uninstallListeners removes this same instance.
        b.addMouseListener(listener);
    }

    @Override
    protected void uninstallListeners(final AbstractButton b) {
        super.uninstallListeners(b);
        b.removeMouseListener(listener);
    }

    public CompoundButtonType getCompoundType() {
        return compoundButtonType;
    }

    private void reconfigureButton(final AbstractButton b) {
        // Turns the margin into border space: the current border stays on the outside, and an
        // empty border with the margin's four sizes goes inside it.
        final Insets i = Swing_insets.create(b.getMargin());

        b.setBorder(BorderFactory.createCompoundBorder(b.getBorder(), BorderFactory.createEmptyBorder(i.top, i.left, i.bottom, i.right)));
    }

    @Override
    protected void installDefaults(final AbstractButton b) {
        super.installDefaults(b);
        // Drops the look-and-feel border before reconfigureButton wraps it, so the margin becomes
        // the only padding.
        b.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));

        reconfigureButton(b);

        // Caching is turned off on all three painters, whose images the listener replaces on mouse
        // enter and exit.
        leftPainter.setCachingEnabled(false);
        rightPainter.setCachingEnabled(false);
        centerPainter.setCachingEnabled(false);

        // A button that does not implement Painter_support gets none of the image painters.
        if(b instanceof Painter_support){
            final Painter_support p = (Painter_support) b;
            // Pieces go on consecutive layers from BACKGROUND_LAYER up, with the end cap first and
            // the stretched middle over it. A CENTER button uses only the middle piece, and a null
            // type uses left, middle and right in that order.
            if(getCompoundType() == CompoundButtonType.LEFT){
                p.setPainter(Paint_delegate_support_default.BACKGROUND_LAYER, leftPainter);
                p.setPainter(Paint_delegate_support_default.BACKGROUND_LAYER + 1, centerPainter);
            } else if(getCompoundType() == CompoundButtonType.RIGHT){
                p.setPainter(Paint_delegate_support_default.BACKGROUND_LAYER, rightPainter);
                p.setPainter(Paint_delegate_support_default.BACKGROUND_LAYER + 1, centerPainter);
            } else if(getCompoundType() == CompoundButtonType.CENTER){
                p.setPainter(Paint_delegate_support_default.BACKGROUND_LAYER, centerPainter);
            } else {
                p.setPainter(Paint_delegate_support_default.BACKGROUND_LAYER, leftPainter);
                p.setPainter(Paint_delegate_support_default.BACKGROUND_LAYER + 1, centerPainter);
                p.setPainter(Paint_delegate_support_default.BACKGROUND_LAYER + 2, rightPainter);
            }
        }

        b.setOpaque(false);
        b.setFocusable(false);

        b.setForeground(new Color(0x272727));
        // Size 10 derived from the Button.font default, not scaled.
        b.setFont(UIManager.getFont("Button.font").deriveFont(10.0f));
    }

    /**
     * Left cap, drawn at its natural width against the left edge.
     */
    private class LeftPaintDelegate extends ImagePaintDelegate<AbstractButton> {
        public LeftPaintDelegate() {
            super();
            setImage(SystemUtil.toBufferedImage(leftImage));
            setHalign(SwingConstants.LEFT);
            setHorizontalStretch(false);
        }
    }

    private class CenterPaintDelegate extends ImagePaintDelegate<AbstractButton> {
        public CenterPaintDelegate() {
            this(drawSeparator);
        }

        /**
         * The middle piece stretches across the width and leaves 5 pixels where an end cap is
         * drawn: on the left only for LEFT, the right only for RIGHT, neither for CENTER, and both
         * sides for a standalone button.
         */
        public CenterPaintDelegate(final boolean sep) {
            super();
            setImage(SystemUtil.toBufferedImage(centerImage));
            setHalign(SwingConstants.LEFT);
            setHorizontalStretch(true);
            if(getCompoundType() == CompoundButtonType.LEFT){
                setInsets(new Insets(0, 5, 0, 0));
            } else if(getCompoundType() == CompoundButtonType.RIGHT){
                setInsets(new Insets(0, 0, 0, 5));
            } else if(getCompoundType() == CompoundButtonType.CENTER){
                setInsets(new Insets(0, 0, 0, 0));
            } else {
                setInsets(new Insets(0, 5, 0, 5));
            }

            // Optional divider: a 1-pixel outline inset 4 pixels top and bottom, drawn on the
            // right edge, or on the left edge for a RIGHT button.
            if(sep){
                final Rectangle_painter<AbstractButton> p = new Rectangle_painter();

                p.setHorizontalStretch(false);

                if(getCompoundType() == CompoundButtonType.RIGHT){
                    p.setHalign(SwingConstants.LEFT);
                } else {
                    p.setHalign(SwingConstants.RIGHT);
                }

                p.setWidth(1);
                p.setFill(null);
                p.setStyle(AbstractPathPaintDelegate.Style.OUTLINE);
                p.setBorderWidth(1f);
                p.setInsets(new Insets(4, 0, 4, 0));
                p.setBorderPaint(Types.decodeColor("#989898"));
                add(p);
            }
        }
    }

    /**
     * Right cap, drawn at its natural width against the right edge.
     */
    private class RightPaintDelegate extends ImagePaintDelegate<AbstractButton> {
        public RightPaintDelegate() {
            super();
            setImage(SystemUtil.toBufferedImage(rightImage));
            setHalign(SwingConstants.RIGHT);
            setHorizontalStretch(false);
        }
    }

    /**
     * Only enter and exit act: each swaps all three painters between the hover and normal images
     * and repaints the component so the change shows at once.
     */
    private class Listener implements MouseListener {
        /** {@inheritDoc} */
        @Override public void mouseClicked(MouseEvent e) {
        }

        /** {@inheritDoc} */
        @Override public void mousePressed(MouseEvent e) {
        }

        /** {@inheritDoc} */
        @Override public void mouseReleased(MouseEvent e) {
        }

        /** {@inheritDoc} */
        @Override public void mouseEntered(MouseEvent e) {
            leftPainter.setImage(leftImageA);
            rightPainter.setImage(rightImageA);
            centerPainter.setImage(centerImageA);
            e.getComponent().repaint();
        }

        /** {@inheritDoc} */
        @Override public void mouseExited(MouseEvent e) {
            leftPainter.setImage(leftImage);
            rightPainter.setImage(rightImage);
            centerPainter.setImage(centerImage);
            e.getComponent().repaint();
        }
    }

}
