/*
 * Static helpers for Mac-style components. A toolbar label font is derived from the look-and-feel
 * label font, and emphasized labels are made by installing OSXEmphasizedLabelUI on a new or
 * existing JLabel. Private paint delegates fill a component with a vertical gradient, and the
 * colors depend on whether the component's parent window is focused.
 */
package fad.swingXt.plaf.osx;

import fad.swingXt.Swing;
import fad.swingXt.decorator.Paint_delegate_base;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;

public class MacFactory {

	/**
	 * This is evaluated when the class loads, so UIManager must already supply "Label.font".
	 * Otherwise getFont returns null and deriveFont fails, which stops the class from
	 * initializing.
	 */
	public static final Font TOOLBAR_LABEL_FONT = UIManager.getFont("Label.font").deriveFont(11f);

	
	public static Paint_delegate_base<JComponent> createOSXWindowBackgroundPainter() {
		return null;
	}

	public static JLabel createEmphasizedLabel(final String pTextLabel) {
		return createEmphasizedLabel(new JLabel(pTextLabel));
	}
	
	/**
	 * The given label itself is changed and returned, so any UI it had before is replaced.
	 */
	public static JLabel createEmphasizedLabel(JLabel pJLabel) {
		pJLabel.setUI(new OSXEmphasizedLabelUI());
		return pJLabel;
	}
	
	/**
	 * Focused windows get the darker active pair of colors, and unfocused ones the lighter
	 * inactive pair.
	 */
	private static class LeopardTexturedPaintDelegate extends Paint_delegate_base<JComponent> {
		
		protected Color ACTIVE_TOP_GRADIENT_COLOR = new Color(0xBCBCBC)
		, ACTIVE_BOTTOM_GRADIENT_COLOR = new Color(0x9A9A9A)
		, INACTIVE_TOP_GRADIENT_COLOR = new Color(0xE4E4E4)
		, INACTIVE_BOTTOM_GRADIENT_COLOR = new Color(0xD1D1D1);

		@Override
		public void doPaint(final Graphics2D pGraphics2D, final JComponent pJComponent, int pWidth, int pHeight) {
			final boolean active = Swing.isParentWindowFocused(pJComponent);
			final Color topColor = active ? ACTIVE_TOP_GRADIENT_COLOR : INACTIVE_TOP_GRADIENT_COLOR
			, bottomColor = active ? ACTIVE_BOTTOM_GRADIENT_COLOR : INACTIVE_BOTTOM_GRADIENT_COLOR;
			// The gradient starts at y 1 and ends at the full height, and the fill covers 0 to the
			// height. With a height of 22, the color runs from topColor at row 1 to bottomColor at
			// row 22.
			pGraphics2D.setPaint(new GradientPaint(0, 1, topColor, 0, pHeight, bottomColor));
			pGraphics2D.fillRect(0, 0, pWidth, pHeight);
		}
	}
	
	private static class MountainLionTexturedPaintDelegate extends Paint_delegate_base<JComponent> {
		
		protected Color ACTIVE_TOP_GRADIENT_COLOR = new Color(0xdddddd)
		, ACTIVE_BOTTOM_GRADIENT_COLOR = new Color(0xb8b7b8)
		, INACTIVE_TOP_GRADIENT_COLOR = new Color(0xf4f4f4)
		, INACTIVE_BOTTOM_GRADIENT_COLOR = new Color(0xe0e0e0);

		@Override
		public void doPaint(final Graphics2D pGraphics2D, final JComponent pJComponent, int pWidth, int pHeight) {
			final boolean active = Swing.isParentWindowFocused(pJComponent);
			final Color topColor = active ? ACTIVE_TOP_GRADIENT_COLOR : INACTIVE_TOP_GRADIENT_COLOR
			, bottomColor = active ? ACTIVE_BOTTOM_GRADIENT_COLOR : INACTIVE_BOTTOM_GRADIENT_COLOR;
			pGraphics2D.setPaint(new GradientPaint(0, 1, topColor, 0, pHeight, bottomColor));
			pGraphics2D.fillRect(0, 0, pWidth, pHeight);
		}
	}
	
	/**
	 * Declares its own color fields with the same names, and its own doPaint reads these. The
	 * inactive top and bottom colors are equal, so an unfocused window gets a flat fill.
	 */
	private static class SnowLeopardtexturedPaintDelegate extends LeopardTexturedPaintDelegate {
		
		protected Color ACTIVE_TOP_GRADIENT_COLOR = new Color(0xc7c7c7)
		, ACTIVE_BOTTOM_GRADIENT_COLOR = new Color(0xa8a8a8)
		, INACTIVE_TOP_GRADIENT_COLOR = new Color(0xececec)
		, INACTIVE_BOTTOM_GRADIENT_COLOR = new Color(0xececec);

		@Override
		public void doPaint(final Graphics2D pGraphics2D, final JComponent pJComponent, int pWidth, int pHeight) {
			final boolean active = Swing.isParentWindowFocused(pJComponent);
			final Color topColor = active ? ACTIVE_TOP_GRADIENT_COLOR : INACTIVE_TOP_GRADIENT_COLOR
			, bottomColor = active ? ACTIVE_BOTTOM_GRADIENT_COLOR : INACTIVE_BOTTOM_GRADIENT_COLOR;
			pGraphics2D.setPaint(new GradientPaint(0, 1, topColor, 0, pHeight, bottomColor));
			pGraphics2D.fillRect(0, 0, pWidth, pHeight);
		}
	}

}
