package fad.swingXt.decorator.filter;

import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;

/**
 * This is a convenience base class with default implementations for the
 * methods of the {@link BufferedImageOp} interface.
 */
public abstract class AbstractBufferedImageOp implements BufferedImageOp {
    /**
     * A null color model falls back to the source's own. The new image has the source's width and
     * height but a fresh, empty raster, so no pixels are copied from src.
     */
    public BufferedImage createCompatibleDestImage(BufferedImage src, ColorModel src_model) {
        if(src_model == null) {
            src_model = src.getColorModel();
        }
        WritableRaster new_raster = src_model.createCompatibleWritableRaster(src.getWidth(), src.getHeight());
        return new BufferedImage(src_model, new_raster, src_model.isAlphaPremultiplied(), null);
    }

    /**
     * Returns the bounds for a filtering storage <code>BufferedImage</code>.
     * @see BufferedImageOp#getBounds2D(BufferedImage)
     */
    public Rectangle2D getBounds2D(BufferedImage image) {
        // Bounds always start at the origin and match the source size, because
        // createCompatibleDestImage makes a destination of the same width and height.
        return new Rectangle(0, 0, image.getWidth(), image.getHeight());
    }

    /**
     * Returns the location of the given point in the filtered <code>BufferedImage</code>
     * @see BufferedImageOp#getPoint2D(Point2D,Point2D)
     */
    public Point2D getPoint2D(Point2D src_point, Point2D result_point) {
        // A given result_point is reused to spare an allocation. The coordinates come back
        // unchanged because these filters never move pixels.
        if(result_point == null) {
            result_point = new Point2D.Double();
        }
        result_point.setLocation(src_point.getX(), src_point.getY());
        return result_point;
    }

    /**
     * Returns the rendering hints for this operation.
     * @see BufferedImageOp#getRenderingHints()
     */
    public RenderingHints getRenderingHints() {
        // Null means this operation supplies no rendering hints.
        return null;
    }

    /**
     * A convenience method for getting ARGB pixels from an image. This tries to avoid the performance penalty of BufferedImage.getRGB unmanaging the image.
     * @param image The image to use.
     * @param x The x position in the image's data.
     * @param y The y position in the image's data.
     * @param width The width of the data to get.
     * @param height The height of the data to get.
     * @param pixels An array to use for getting pixels, or null. If it is not null, it must have a length of at least width*height.
     * @return An array of ARGB pixels.
     */
    public int[] getRGB(BufferedImage image, int x, int y, int width, int height, int[] pixels) {
        int type = image.getType();
        // For int ARGB and RGB images the raster's data elements are already packed ints, so they
        // are read straight from the raster. Every other type goes through getRGB, which converts
        // to default ARGB.
        if(type == BufferedImage.TYPE_INT_ARGB || type == BufferedImage.TYPE_INT_RGB) {
            return (int[])image.getRaster().getDataElements(x, y, width, height, pixels);
        }
        return image.getRGB(x, y, width, height, pixels, 0, width);
    }

    /**
     * A convenience method for setting ARGB pixels in an image. This tries to avoid the performance penalty of BufferedImage.setRGB unmanaging the image.
     * @param image The image to use.
     * @param x The x position in the image's data.
     * @param y The y position in the image's data.
     * @param width The width of the data to get.
     * @param height The height of the data to get.
     * @param pixels An array of pixel values.
     */
    public void setRGB(BufferedImage image, int x, int y, int width, int height, int[] pixels) {
        int type = image.getType();
        if(type == BufferedImage.TYPE_INT_ARGB || type == BufferedImage.TYPE_INT_RGB) {
            // This is the same raster fast path as in getRGB, here used for writing.
            image.getRaster().setDataElements(x, y, width, height, pixels);
            return;
        }
        image.setRGB(x, y, width, height, pixels, 0, width);
    }
}
