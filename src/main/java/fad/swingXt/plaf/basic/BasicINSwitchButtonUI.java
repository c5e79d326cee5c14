/*
 * Draws an on/off switch over a slider by registering layered painters on the component in place
 * of the usual track and focus drawing. installUI builds a background gradient, a rounded outline
 * and two text painters, and the knob painter is created on the first paintThumb. Each paint
 * copies the on/off texts, picks the gradient from the slider value and sets the knob fill from
 * focus before the base slider paint runs. That paint's thumb pass sizes the knob to half the
 * component.
 */
package fad.swingXt.plaf.basic;

import fad.swingXt.INSwitch;
import fad.swingXt.Swing_panel;
import fad.swingXt.decorator.AbstractPathPaintDelegate;
import fad.swingXt.decorator.GradientPaintDelegate;
import fad.swingXt.decorator.Paint_delegate_base;
import fad.swingXt.decorator.Paint_delegate_support_default;
import fad.swingXt.decorator.Painter_support;
import fad.swingXt.decorator.Rectangle_painter;
import fad.swingXt.decorator.TextPaintDelegate;
import fad.swingXt.plaf.INSwitchUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComponentUI;

public class BasicINSwitchButtonUI extends INSwitchUI {
	private TextPaintDelegate tp1;
	private TextPaintDelegate tp2;
	/**
	 * Corner arc width and height in pixels, shared by the outline and the knob so both round
	 * alike.
	 */
	private static final int ROUNDING = 8;

	/**
	 * Layer numbers for the painters: gradient at the foreground layer, outline one above, knob
	 * five above, the two texts seven and eight above.
	 */
	private static final int GRADIENT_LAYER = Paint_delegate_support_default.FOREGROUND_LAYER;
	private static final int KNOB_LAYER = Paint_delegate_support_default.FOREGROUND_LAYER + 5;
	private static final int TEXT_LAYER_1 = KNOB_LAYER + 2;
	private static final int TEXT_LAYER_2 = KNOB_LAYER + 3;


	private JComponent container;
	private Swing_panel switchPane;

	private Rectangle_painter knobPainter;
	private GradientPaintDelegate gp;
	private static final Rectangle viewRect = new Rectangle();
	private INSwitch sw;

	private final Color gradientColorFrom = new Color(167, 210, 250);
	private final Color gradientColorTo = new Color(99, 147, 206);

	public BasicINSwitchButtonUI(JSlider s) {
		super(s);
	}

	public static ComponentUI createUI(JComponent c) {
		// The cast means only JSlider components can take this UI; any other component throws
		// ClassCastException.
		return new BasicINSwitchButtonUI((JSlider) c);
	}

	/**
	 * Empty, so nothing is drawn for focus here; focus shows through the knob fill chosen in
	 * fillKnob.
	 */
	@Override
	public void paintFocus(Graphics g) {
	}

	/**
	 * Empty; the track look comes from the gradient and outline painters registered in installUI.
	 */
	@Override
	public void paintTrack(Graphics g) {
	}

	/**
	 * Runs on every paint, so text changes show on the next repaint; a null or empty text is
	 * skipped and the painter keeps its previous text.
	 */
	protected void configureText() {
		INSwitch sw = (INSwitch) (slider);
        String s = sw.getTextForOn();
        if (s != null && s.length() > 0) {
        	tp1.setText(s);
        }
        s = sw.getTextForOff();
        if (s != null && s.length() > 0) {
        	tp2.setText(s);
        }
    }

	@Override
	public void installUI(JComponent c) {
        super.installUI(c);
        sw = (INSwitch) c;

        // Der Switch Border.
        sw.setBorder(null);
        c.setOpaque(false);

		// UI Defaults.
		c.setPreferredSize(new Dimension(100, 25));

		Rectangle_painter switchBg = new Rectangle_painter();
		switchBg.setRounded(true);
		switchBg.setAntiAliasing(Paint_delegate_base.AntiAliasing.ON);
		switchBg.setBorderWidth(1F);
		switchBg.setRoundHeight(ROUNDING);
		switchBg.setRoundWidth(ROUNDING);
		switchBg.setBorderPaint(Color.black);
		switchBg.setStyle(AbstractPathPaintDelegate.Style.OUTLINE);

		// Vertical gradient from a darkened system "control" colour down to plain "control";
		// configureColor replaces it on every paint.
		gp = new GradientPaintDelegate(new GradientPaint(
				new Point2D.Double(0, 0),
				new GradientPaintDelegate.UIColor("control").darker(),
				new Point2D.Double(0, 1),
				new GradientPaintDelegate.UIColor("control")));

		gp.setAntiAliasing(Paint_delegate_base.AntiAliasing.ON);

		// Der Text der Painter.
		// Both are made even while a text is empty, so a text set later has a painter to go to.
		tp1 = text_painter(sw.getTextForOn(), new Insets(0, 5, 0, 0), SwingConstants.LEFT);
		sw.setPainter(TEXT_LAYER_1, tp1);

		tp2 = text_painter(sw.getTextForOff(), new Insets(0, 0, 0, 5), SwingConstants.RIGHT);
		sw.setPainter(TEXT_LAYER_2, tp2);

		sw.setPainter(GRADIENT_LAYER, gp);
		sw.setPainter(GRADIENT_LAYER + 1, switchBg);


	}

	/** A black, anti-aliased text painter aligned to the given side. */
	private static TextPaintDelegate text_painter(String text, Insets insets, int halign) {
		TextPaintDelegate painter = new TextPaintDelegate(text);
		painter.setInsets(insets);
		painter.setFill(Color.black);
		painter.setAntiAliasing(Paint_delegate_base.AntiAliasing.ON);
		painter.setAlignmentEnabled(true);
		painter.setHalign(halign);
		return painter;
	}

	@Override
	protected Dimension getThumbSize() {
		Dimension size = new Dimension();
		if (slider.getOrientation() == JSlider.VERTICAL) {
			size.width = 20;
			size.height = 16;
		} else {
			size.width = 11;
			size.height = 25;
		}
		return size;
	}

	@Override
	protected void calculateThumbSize() {
		// the knob covers half of the switch
		Dimension size = slider.getSize();
		// Only the size is set and the location is left unchanged. Example: a 100x25 switch gets a
		// 50x25 thumb rectangle.
		thumbRect.setSize(size.width / 2, size.height);
	}




	protected void configureColor() {
		// Value 0 darkens the top colour three times, so that state reads darker than every other
		// value, which uses a single darkening.
		if (slider.getValue() == 0) {
			gp.setGradientPaint(new GradientPaint(new Point2D.Double(0, 0),
					new GradientPaintDelegate.UIColor("control").darker().darker().darker(),
					new Point2D.Double(0, 1),
					new GradientPaintDelegate.UIColor("control")));

		} else {
			gp.setGradientPaint(new GradientPaint(new Point2D.Double(0, 0),
					new GradientPaintDelegate.UIColor("control").darker(),
					new Point2D.Double(0, 1),
					new GradientPaintDelegate.UIColor("control")));
		}


	}


	@Override
	public void paint(Graphics g, JComponent c) {
		// Texts, gradient and knob fill are all set before super.paint, so the painters draw the
		// current state in this same pass.
		configureText();
		configureColor();
		fillKnob(c);
		super.paint(g, c);
	}


	private void fillKnob(JComponent c) {
		// Does nothing until paintThumb has created the knob painter through getKnobPainter.
		if (knobPainter != null && c != null) {
			if (c.isFocusOwner()) {
				// Horizontal gradient across the thumb width, with x taken from thumbRect as left
				// by the last paintThumb: light to dark blue when focused, white to "control"
				// otherwise.
				knobPainter.setFill(new GradientPaint((float) thumbRect.x, 0f,
							gradientColorFrom, (float) thumbRect.x + thumbRect.width, 0f,
							gradientColorTo));
			} else {
				knobPainter.setFill(new GradientPaint((float) thumbRect.x, 0f,
							Color.WHITE, (float) thumbRect.x + thumbRect.width, 0f,
							new GradientPaintDelegate.UIColor("control")));
			}
		}
	}

	private Rectangle_painter getKnobPainter() {
		// Created once and registered at KNOB_LAYER; the cast needs the slider to implement
		// Painter_support. Alignment and stretching are off, so the x, y, width and height set in
		// paintThumb are used as given.
		if (knobPainter == null) {
			knobPainter = new Rectangle_painter();
			knobPainter.setRounded(true);
			knobPainter.setRoundHeight(ROUNDING);
			knobPainter.setRoundWidth(ROUNDING);
			knobPainter.setStyle(AbstractPathPaintDelegate.Style.FILLED);
			knobPainter.setAlignmentEnabled(false);
			knobPainter.setHorizontalStretch(false);
			knobPainter.setVerticalStretch(false);
			knobPainter.setBorderWidth(0F);
			knobPainter.setAntiAliasing(Paint_delegate_base.AntiAliasing.ON);
			((Painter_support) slider).setPainter(BasicINSwitchButtonUI.KNOB_LAYER, knobPainter);
		}
		return knobPainter;
	}


	@Override
	public void paintThumb(Graphics g) {
		// Recomputed on every paint so the knob follows resizes. Example: thumbRect 50x25 at x=0
		// gives a knob at (1,1) sized 49x23, one pixel in from the top, bottom and left.
		calculateThumbSize();
		Rectangle r = thumbRect;
		Rectangle_painter sw = getKnobPainter();
		sw.setHeight(r.height - 2);
		sw.setWidth(r.width-1);
		sw.setX(r.x + 1);
		sw.setY(r.y + 1);



	}

	@Override
	protected void installDefaults(JSlider s) {
		super.installDefaults(s);
		// Zero focus insets, so no room is taken from the content area for a focus ring.
		focusInsets = new Insets(0, 0, 0, 0);
		}


}
