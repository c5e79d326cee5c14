package fad.swingXt.decorator.filter;

import java.awt.Color;

/**
 * Shifts each pixel in hue, saturation and brightness: the hue turns by the given fraction of a
 * full turn, saturation and brightness are raised (or, negative, lowered) and kept in [0, 1].
 * Alpha stays as it is.
 */
public class HSBFilter extends AbstractRGBFilter {
    private final float hue;
    private final float saturation;
    private final float brightness;
    private final float[] hsb = new float[3];

    public HSBFilter(float hue, float saturation, float brightness) {
        this.hue = hue;
        this.saturation = saturation;
        this.brightness = brightness;
    }

    public int filterRGB(int x, int y, int rgb) {
        Color.RGBtoHSB((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, hsb);
        float h = hsb[0] + hue;
        float s = Math.max(0f, Math.min(1f, hsb[1] + saturation));
        float b = Math.max(0f, Math.min(1f, hsb[2] + brightness));
        return (rgb & 0xff000000) | (Color.HSBtoRGB(h - (float) Math.floor(h), s, b) & 0x00ffffff);
    }

    public float getHue() {
        return hue;
    }

    public float getSaturation() {
        return saturation;
    }

    public float getBrightness() {
        return brightness;
    }
}
