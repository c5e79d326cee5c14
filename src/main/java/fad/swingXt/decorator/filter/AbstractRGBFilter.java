package fad.swingXt.decorator.filter;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * Base class for filters that map each pixel independently through filterRGB, one image row at a
 * time.
 */
public abstract class AbstractRGBFilter extends AbstractBufferedImageOp {
    /**
     * A convenience method for filtering an entire image.
     * @param src the source image.
     * @param dst the destination image.
     * @return the destination image.
     */
    public BufferedImage filter(BufferedImage src, BufferedImage dst) {
        int width = src.getWidth();
        int height = src.getHeight();
        int type = src.getType();
        WritableRaster src_raster = src.getRaster();
        if(dst == null) {
            dst = createCompatibleDestImage(src, null);
        }
        WritableRaster dst_raster = dst.getRaster();
        // This runs once before any pixel is filtered, so subclasses can prepare per-image state.
        setDimensions(width, height);
        // A single row buffer of width ints is reused for every row, so extra memory stays at
        // width ints rather than width*height.
        int[] in_pixels = new int[width];
        for(int y = 0; y < height; y++) {
            // Only TYPE_INT_ARGB takes the raster path, because its data elements are exactly the
            // packed ARGB ints that filterRGB expects. Other types are converted through getRGB
            // and setRGB.
            if(type == BufferedImage.TYPE_INT_ARGB) {
                src_raster.getDataElements(0, y, width, 1, in_pixels);
                for(int x = 0; x < width; x++) {
                    in_pixels[x] = filterRGB(x, y, in_pixels[x]);
                }
                dst_raster.setDataElements(0, y, width, 1, in_pixels);
            } else {
                src.getRGB(0, y, width, 1, in_pixels, 0, width);
                for(int x = 0; x < width; x++) {
                    in_pixels[x] = filterRGB(x, y, in_pixels[x]);
                }
                dst.setRGB(0, y, width, 1, in_pixels, 0, width);
            }
        }
        return dst;
    }

    /**
     * Set the dimensions for the image being filtered. This can be called by subclasses to perform any intitialisation based on the image size.
     * @param width the width of the image
     * @param height the height of the image
     * @see #filter
     */
    public void setDimensions(int width, int height) {
    }

    /**
     * Filter a single pixel. This method should be overriden by subclasses.
     * @param x the x position of the pixel
     * @param y the y position of the pixel
     * @param rgb the pixel value
     * @return the filtered pixel value
     */
    public abstract int filterRGB(int x, int y, int rgb);
}
