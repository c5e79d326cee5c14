package fad.swingXt.plaf.basic;

import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * The UI of Swing_hyperlink ("INHyperlinkUI", registered by INHyperlinkAddon): a button drawn as a
 * link, without border or background, in the color "Hyperlink.foreground", with a hand cursor and
 * its text underlined while the mouse is over it.
 */
public class BasicINHyperlinkUI extends BasicButtonUI {

	public static ComponentUI createUI(JComponent c) {
		return new BasicINHyperlinkUI();
	}

	@Override
	protected void installDefaults(AbstractButton b) {
		super.installDefaults(b);
		b.setBorderPainted(false);
		b.setContentAreaFilled(false);
		b.setFocusPainted(false);
		b.setRolloverEnabled(true);
		b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		if (UIManager.getColor("Hyperlink.foreground") != null)
			b.setForeground(UIManager.getColor("Hyperlink.foreground"));
	}

	@Override
	protected void paintText(Graphics g, AbstractButton b, Rectangle textRect, String text) {
		super.paintText(g, b, textRect, text);
		if (b.getModel().isRollover() && b.isEnabled()) {
			FontMetrics fm = g.getFontMetrics(b.getFont());
			int y = textRect.y + fm.getAscent() + 1;
			g.setColor(b.getForeground());
			g.drawLine(textRect.x, y, textRect.x + textRect.width - 1, y);
		}
	}
}
