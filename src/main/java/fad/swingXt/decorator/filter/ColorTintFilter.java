/*
 * Tints pixels toward a fixed color. The constructor blends the color and a weight into three
 * 256-entry lookup tables, and filterRGB, called for every pixel by the inherited filter loop,
 * swaps each color channel for its table entry while alpha passes through.
 */
package fad.swingXt.decorator.filter;

import java.awt.Color;

public class ColorTintFilter extends AbstractRGBFilter {
    private int[] preMultipliedRed;
    private int[] preMultipliedGreen;
    private int[] preMultipliedBlue;
    private Color color;
    private float value;

    /**
     * Construct a ColorTintFilter with the given color and a tint value clamped to [0, 1].
     */
    public ColorTintFilter(Color color, float value) {
        if(color == null) {
            throw new IllegalArgumentException("color cannot be null");
        }
        this.color = color;
        if(value < 0) {
            value = 0;
        } else if(value > 1) {
            value = 1;
        }
        this.value = value;

        // Worked example: Color.blue with value 0.5 gives r = 0, g = 0, b = 127 and f = 0.5, so
        // channel 200 maps to 100 in red and green and to 227 in blue.
        int r = (int)(color.getRed() * value);
        int g = (int)(color.getGreen() * value);
        int b = (int)(color.getBlue() * value);
        float f = 1 - value;
        preMultipliedRed = new int[256];
        preMultipliedGreen = new int[256];
        preMultipliedBlue = new int[256];
        for(int i = 0; i < 256; i++) {
            int t = (int)(i * f);
            preMultipliedRed[i] = t + r;
            preMultipliedGreen[i] = t + g;
            preMultipliedBlue[i] = t + b;
        }
    }

    /**
     * Table entries never exceed 255, since both truncated terms add up to at most 255, so the
     * shifted channels cannot spill into each other.
     */
    public int filterRGB(int x, int y, int rgb) {
        return (rgb & 0xff000000) | (preMultipliedRed[(rgb >> 16) & 0xff] << 16) | (preMultipliedGreen[(rgb >> 8) & 0xff] << 8) | preMultipliedBlue[rgb & 0xff];
    }

    public Color getColor() {
        return color;
    }

    public float getValue() {
        return value;
    }
}
