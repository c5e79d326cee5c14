/*
 * Shows a slider with the two values 0 (off) and 1 (on) as a switch. Loading the class registers
 * the switch addon, and getUIClassID uses "SwitchUI" only once the UIManager has an entry for it.
 * Painting goes through layered painters held by a support object made on first use. The component
 * painter runs the slider's normal UI painting for painters that want it, and the on and off texts
 * are kept for the UI to draw.
 */
package fad.swingXt;

import fad.swingXt.plaf.Swing_laf_addon_registry;
import fad.swingXt.plaf.SwitchAddon;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.UIManager;

import fad.swingXt.decorator.Paint_delegate_base;
import fad.swingXt.decorator.Paint_delegate_support_default;
import fad.swingXt.decorator.Painter_support;

/**
 * An on/off switch: a slider of the values 0 (off) and 1 (on) that its UI ("SwitchUI") draws as a
 * switch with a text for each side, through layered painters.
 */
public class INSwitch extends JSlider implements Painter_support {

	private static final long serialVersionUID = 1L;
	public static final String UI_CLASS_ID = "SwitchUI";

	static {
		// registers the switch ui addon to the ui addon registry
		Swing_laf_addon_registry.put_addon(new SwitchAddon());
	}

	private String textForOn = "An";
	private String textForOff = "Aus";
	/** Created on first use: the slider's constructor installs the UI, which adds painters. */
	private Paint_delegate_support_default<INSwitch> ps;
	private final Paint_delegate_base<JComponent> componentPainter = new Paint_delegate_base<JComponent>() {
		@Override
		public void paint(Graphics2D g, JComponent target, int width, int height) {
			// INSwitch.super reaches JSlider's paintComponent and skips the override below, which
			// would lead back into the painters.
			INSwitch.super.paintComponent(g);
		}

		@Override
		public void doPaint(Graphics2D g, JComponent target, int width, int height) {
		}
	};

	public INSwitch() {
		this(false);
	}

	public INSwitch(boolean on) {
		// With a minimum of 0, a maximum of 1 and snapping to ticks, the value is only ever 0 or
		// 1.
		super(0, 1, on ? 1 : 0);
		setSnapToTicks(true);
	}

	@Override
	public String getUIClassID() {
		// Without a registered "SwitchUI" entry, the plain slider UI is used.
		return UIManager.get(UI_CLASS_ID) != null ? UI_CLASS_ID : super.getUIClassID();
	}

	public boolean isOn() {
		return getValue() == 1;
	}

	public void setOn(boolean on) {
		setValue(on ? 1 : 0);
	}

	public String getTextForOn() {
		return textForOn;
	}

	public void setTextForOn(String text) {
		// The repaint lets the UI draw the new text.
		this.textForOn = text;
		repaint();
	}

	public String getTextForOff() {
		return textForOff;
	}

	public void setTextForOff(String text) {
		this.textForOff = text;
		repaint();
	}

	/**
	 * Because ps has no initializer, a support made during the super constructor is not reset to
	 * null afterwards.
	 */
	private Paint_delegate_support_default<INSwitch> ps() {
		if (ps == null)
			ps = new Paint_delegate_support_default<INSwitch>(this);
		return ps;
	}

	@Override
	public void setPainter(Integer layer, Paint_delegate_base painter) {
		ps().setPainter(layer, painter);
	}

	@Override
	public List<Paint_delegate_base> getPainters() {
		return ps().getPainters();
	}

	@Override
	public Paint_delegate_base<JComponent> getComponentPainter() {
		return componentPainter;
	}

	@Override
	public void setComponentTransparency(float alpha) {
		ps().setComponentTransparency(alpha);
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Painters draw on a copy of the graphics that is disposed afterwards, so any transforms
		// or clips they set never reach the caller's graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		ps().paint(g2, this, getWidth(), getHeight());
		g2.dispose();
	}
}
