/*
 * Fills a rectangle with the fill paint and draws an image over it. When no image is set and the
 * painted object is an AbstractButton, an image is built from the icon that fits the button's
 * state and is kept through setImage, so later paints reuse it. createShape builds the fill
 * rectangle from the insets, the stretch flags and the width and height fields. doPaint places the
 * image with calcPos and may enlarge it for Cover.
 */
package fad.swingXt.decorator;

import fad.swingXt.graphics.Graphics;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Paint_delegate that fills the background and paints an image on top of it.
 * If no image is set and the painted object is an AbstractButton, the image is
 * taken from the button's icon matching its current state.
 * The image is placed by the alignment and stretch settings and scaled by the
 * chosen scale type.
 */
public class ImagePaintDelegate<T> extends AbstractPathPaintDelegate<T> {

    /**
     * Disort draws the image at the size calcPos returns; Cover resizes it so it fills the area
     * while keeping the image's aspect ratio.
     */
    public static enum ScaleType {
	Disort, Cover
    }

    private ScaleType scaleType = ScaleType.Disort;
    private Image img;
    /**
     * -1 means unset; the first createShape call with an image replaces -1 with the image's size,
     * and that value stays.
     */
    private int width = -1, height = -1;

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public ImagePaintDelegate(Image img) {
        this(img, 0, 0);
    }

    public ImagePaintDelegate() {
        this(null, 0, 0);
    }

    /**
     * Both stretches are enabled, so by default the image spans the area less the insets; the
     * other constructors pass 0, which is SwingConstants.CENTER.
     */
    public ImagePaintDelegate(Image img, int halign, int valign) {
        super();
        setHorizontalStretch(true);
        setVerticalStretch(true);
        setInterpolation(Interpolation.BILINEAR);

        setImage(img);
        setHalign(halign);
        setValign(valign);
    }

    public void setImage(Image img) {
        this.img = img;
        setDirty(true);
    }

    public Image getImage() {
        return img;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    @Override
    protected Shape createShape(Graphics2D g, T comp, int width,
            int height) {
        // Without fixed sizes the rectangle starts at the inset origin.
        Insets insets = getInsets();
        int sx = insets.left;
        int sy = insets.top;

        if (getImage() != null) {
            Image img = getImage();
            int w = 0;
            int h = 0;
            // Only a BufferedImage reports its size here; any other Image leaves w and h at 0, and
            // those zeros are stored.
            if (img instanceof BufferedImage) {
                w = ((BufferedImage) img).getWidth();
                h = ((BufferedImage) img).getHeight();
            }

            // take the image size if no size is given
            if (this.width == -1)
                this.width = w;
            if (this.height == -1)
                this.height = h;
        }
        Rectangle coords = calcPos(this.width, this.height, width, height);
        /* if width is set, you can use it as hard coords */
        if (this.width != -1 && !isHorizontalStretch()) {
            width = this.width;
            sx = coords.x;
        }
        if (this.height != -1 && !isVerticalStretch()) {
            height = this.height;
            sy = coords.y;
        }

        // Stretching removes both insets and one more pixel: area 200 with insets 5 and 5 gives
        // 189.
        if (isHorizontalStretch()) {
            width = width - insets.left - insets.right - 1;
        }
        if (isVerticalStretch()) {
            height = height - insets.top - insets.bottom - 1;
        }

        return new Rectangle2D.Float(sx, sy, width, height);
    }

    /**
     * Returns the stored image if there is one. Otherwise, for a button, the icon is chosen in
     * order: disabled, pressed while armed, rollover. When the button is selected, the selected
     * icon is the starting point and the fallback. A button without an icon gives null, and so
     * does any other object.
     */
    public Image calculateImage(T comp) {

	if (img == null) {

	    if (comp instanceof AbstractButton) {
		AbstractButton btn = (AbstractButton) comp;
		ButtonModel model = btn.getModel();

		Icon icon = btn.getIcon();
		Icon selectedIcon = null;
		if(icon == null)
		    return null;
		
		/* if button is selected */
		if (btn.isSelected()) {
		    selectedIcon = btn.getSelectedIcon();
		    if (selectedIcon != null) {
			icon = selectedIcon;
		    }
		}

		/* if button is disabled */
		if (!btn.isEnabled()) {
		    Icon disabledIcon = null;

		    // Disabled order: disabled-selected icon, then the selected icon, then the disabled
		    // icon; if none exists, the current icon stays.
		    if (model.isSelected()) {
			disabledIcon = btn.getDisabledSelectedIcon();
			if (disabledIcon == null)
			    disabledIcon = selectedIcon;
		    }
		    if (disabledIcon == null) {
			disabledIcon = btn.getDisabledIcon();
		    }
		    if (disabledIcon != null)
			icon = disabledIcon;
		}
		/* if button is pressed */
		else if (model.isPressed() && model.isArmed()) {
		    Icon pressedIcon = btn.getPressedIcon();
		    if (pressedIcon != null)
			icon = pressedIcon;
		}
		/* if there's a rollover icon */
		else if (btn.isRolloverEnabled() && model.isRollover()) {
		    Icon rolloverIcon = null;

		    if (model.isSelected()) {
			rolloverIcon = btn.getRolloverSelectedIcon();
			if (rolloverIcon == null)
			    rolloverIcon = selectedIcon;
		    }
		    if (rolloverIcon == null) {
			rolloverIcon = btn.getRolloverIcon();
		    }
		    if (rolloverIcon != null)
			icon = rolloverIcon;
		}

		// An ImageIcon supplies its image directly; any other Icon is painted into a new bitmask
		// image of the icon's size.
		if (icon instanceof ImageIcon) {
		    return ((ImageIcon) icon).getImage();
		} else {
		    BufferedImage bImg = Graphics.createCompatibleImage(
			    icon.getIconWidth(), icon.getIconHeight(),
			    Transparency.BITMASK);

		    Graphics2D g2d = bImg.createGraphics();
		    g2d.addRenderingHints(new RenderingHints(
			    RenderingHints.KEY_RENDERING,
			    RenderingHints.VALUE_RENDER_QUALITY));
		    icon.paintIcon(
			    (comp instanceof JComponent ? (JComponent) comp
				    : null), g2d, 0, 0);
		    g2d.dispose();
		    return bImg;
		}
	    }
	}
	return getImage();
    }

    @Override
    public void doPaint(Graphics2D g, T comp, int width,
            int height) {
        // The resolved image is stored, so the button lookup runs only while no image is set.
        if (img == null) {
            setImage(calculateImage(comp));
        }

        Shape shape = createShape(g, comp, width, height);
        Paint fill = getFill();

        if (fill != null) {
            g.setPaint(fill);
            g.fill(shape);
        }

        if (img != null) {
            int sX, sY;

            sX = img.getWidth(null);
            sY = img.getHeight(null);

            // Image.getWidth(null) returns -1 while the size is not yet known, so drawing waits
            // until both sizes are available.
            if (sX != -1 && sY != -1) {
                Rectangle pos = calcPos(sX, sY, width, height);

                /* paint image-scaled */
                LayoutSize size = new LayoutSize(pos.getSize());
                switch(scaleType) {
		    // Example: area 200x100, image 400x400; scale_w 0.5 > scale_h 0.25 matches cover, so
		    // the width is kept and the height becomes 200*400/400 = 200, covering the area.
		    case Cover:
			   size = new LayoutSize(width, height)
				        .fitToAspectRatio(new LayoutSize(sX, sY), true);
		           
			   break;
		    default:
			   break;
		}
                
                g.drawImage(img, pos.x, pos.y, size.width, size.height, null);
                }
        }

    }

    private static final class LayoutSize extends Dimension {

	LayoutSize(int w, int h) {
	    super(w, h);
	}

	LayoutSize(Dimension d) {
	    super(d);
	}
	
	  /**
	   * When (scale_w > scale_h) differs from cover, the height is kept and the width follows the
	   * ratio; otherwise the width is kept. With cover false the result fits inside this size, and
	   * with cover true it covers it. Integer division truncates.
	   */
	  public LayoutSize fitToAspectRatio(LayoutSize ls, boolean cover) {
		    float scale_h = (float) this.height / ls.height;
		    float scale_w = (float) this.width / ls.width;
		    if ((scale_w > scale_h) != cover) {
		      return new LayoutSize(height * ls.width / ls.height, height);
		    } else {
		      return new LayoutSize(width, width * ls.height / ls.width);
		    }
	 }
    }
}
