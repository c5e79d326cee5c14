/*
 * Turns pixels gray and, from main, chains three filters on a loaded image and shows the result in
 * a frame. filterRGB keeps alpha and writes one weighted luminance into all three color channels.
 * Main passes each filter's output into the next with a null destination, so each step allocates
 * its own compatible image.
 */
package fad.swingXt.decorator.filter;

import fad.swingXt.Swing_frame;
import fad.util.SystemUtil;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class GrayscaleFilter extends AbstractRGBFilter {
    public GrayscaleFilter() {
    }

    public int filterRGB(int x, int y, int rgb) {
        int a = rgb & 0xff000000;
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int b = rgb & 0xff;
        // The weights 77, 151 and 28 add up to 256, so the shift by 8 divides by 256 and white
        // (255, 255, 255) stays at 255.
        rgb = (r * 77 + g * 151 + b * 28) >> 8;
        return a | (rgb << 16) | (rgb << 8) | rgb;
    }

    public static void main(String[] args) {
        BufferedImage input = SystemUtil.toBufferedImage(SystemUtil.createImage(GrayscaleFilter.class, "images/pics/bike.png"));

        // Create a frame
        Swing_frame frame = new Swing_frame();

        // Apply the greyscale filter
        GrayscaleFilter grayscaleFilter = new GrayscaleFilter();
        BufferedImage grayscale = grayscaleFilter.filter(input, null);

        // And create a new image with the blue tint
        ColorTintFilter tint_filter = new ColorTintFilter(Color.blue, 0.1f);
        BufferedImage tintImage = tint_filter.filter(grayscale, null);

        // Apply a HSB filter
        HSBFilter hsb_filter = new HSBFilter(0, 0, 0.2f);
        BufferedImage hsbImage  = hsb_filter.filter(tintImage, null);

        JLabel imageLabel = new JLabel(new ImageIcon(hsbImage));
        frame.getRootPane().setBackground(Color.white);
        frame.addComponent(imageLabel);

        // Show the frame
        frame.setSize(200, 200);
        frame.setVisible(true);
    }
}
