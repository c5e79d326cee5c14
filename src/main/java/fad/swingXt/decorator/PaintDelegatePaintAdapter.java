/*
 * Wraps a Paint_delegate as an AWT Paint and PaintContext. getRaster paints the delegate for the
 * given component into an offscreen image of the requested size. That image is kept and reused
 * until a different size is asked for.
 */
package fad.swingXt.decorator;

import fad.swingXt.graphics.Graphics;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;

public class PaintDelegatePaintAdapter<T> implements Paint, PaintContext {

    private BufferedImage savedImage;
    private final Paint_delegate<T> paintDelegate;
    private final T component;

    public PaintDelegatePaintAdapter(Paint_delegate<T> paintDelegate, T component) {
        this.paintDelegate = paintDelegate;
        this.component = component;
    }

    @Override
    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds,
            Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
        return null;
    }

    @Override
    public int getTransparency() {
        return Transparency.BITMASK;
    }

    @Override
    public void dispose() {
    }

    @Override
    public ColorModel getColorModel() {
        return null;
    }

    @Override
    public Raster getRaster(int x, int y, int w, int h) {
        // The cache is keyed on size only; the x and y of the request are not used.
        if (savedImage == null || savedImage.getWidth() != w
                || savedImage.getHeight() != h) {
            savedImage = Graphics
                    .createCompatibleImage(w, h);
            Graphics2D g2d = savedImage.createGraphics();
            try {
                paintDelegate.paint(g2d, component, w, h);
            } finally {
                g2d.dispose();
            }
        }

        // BufferedImage.getData returns a copy, so callers cannot change the kept image.
        return savedImage.getData();
    }
}
