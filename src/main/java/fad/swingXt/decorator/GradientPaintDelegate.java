package fad.swingXt.decorator;

import java.awt.Color;
import java.awt.GradientPaint;

import javax.swing.UIManager;

/**
 * A rectangle filled with a linear gradient. Gradient points near a multiple of 45 degrees are
 * snapped to the painted area, so a gradient from (0,0) to (0,1) runs over the whole height.
 */
public class GradientPaintDelegate<T> extends Rectangle_painter<T> {

	/**
	 * The colour that the look and feel keeps under a key, such as "control"; gray when it has
	 * none.
	 */
	public static class UIColor extends Color {
		public UIColor(String key) {
			super(lookup(key).getRGB(), true);
		}

		private static Color lookup(String key) {
			Color color = UIManager.getColor(key);
			return color == null ? Color.GRAY : color;
		}
	}

	public GradientPaintDelegate(GradientPaint paint) {
		super();
		setHorizontalStretch(true);
		setVerticalStretch(true);
		setGradientPaint(paint);
	}

	public GradientPaintDelegate(float x1, float y1, Color color1, float x2, float y2, Color color2) {
		this(new GradientPaint(x1, y1, color1, x2, y2, color2));
	}

	public GradientPaint getGradientPaint() {
		return (GradientPaint) getFill();
	}

	public void setGradientPaint(GradientPaint paint) {
		setFill(paint);
	}
}
