package fad.swingXt.plaf.osx;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * The label of an OS X unified tool bar: dark text over a one pixel light shadow below it, which
 * makes the text look pressed into the bar; in an inactive window the text is gray.
 */
public class OSXEmphasizedLabelUI extends BasicLabelUI {

	static final Color EMPHASIZED_FONT_COLOR = new Color(255, 255, 255, 110);
	static final Color DEFAULT_FOCUSED_FONT_COLOR = new Color(0x000000);
	static final Color DEFAULT_UNFOCUSED_FONT_COLOR = new Color(0x3f3f3f);

	@Override
	protected void installDefaults(JLabel c) {
		super.installDefaults(c);
		c.setOpaque(false);
	}

	@Override
	protected void paintEnabledText(JLabel label, Graphics g, String s, int textX, int textY) {
		Graphics2D g2 = (Graphics2D) g;
		int mnemonic = label.getDisplayedMnemonicIndex();
		g2.setColor(EMPHASIZED_FONT_COLOR);
		BasicGraphicsUtils.drawStringUnderlineCharAt(label, g2, s, mnemonic, textX, textY + 1);
		Window window = SwingUtilities.getWindowAncestor(label);
		boolean focused = window == null || window.isFocused();
		g2.setColor(focused ? DEFAULT_FOCUSED_FONT_COLOR : DEFAULT_UNFOCUSED_FONT_COLOR);
		BasicGraphicsUtils.drawStringUnderlineCharAt(label, g2, s, mnemonic, textX, textY);
	}

	@Override
	public void update(Graphics g, JComponent c) {
		paint(g, c);
	}
}
