package fad.swingXt.plaf.basic;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * The ButtonBar button UI used when pressing a button in a ButtonBar to execute
 * an action. The decoration it adds only depends on the button state.
 */
public class BasicButtonBarButtonUI extends BasicButtonUI {

	/**
	 * color used to fill the background when the button is rolled over
	 */
	private static Color backgroundOver = new Color(224, 232, 246);

	/**
	 * color used to draw the border when the button is rolled over
	 */
	private static Color borderOver = new Color(152, 180, 226);

	/**
	 * color being used to fill the background when the button is selected
	 */
	private static Color backgroundSelected = new Color(193, 210, 238);

	/**
	 * color being used to draw the border when the button is selected
	 */
	private static Color borderSelected = new Color(49, 106, 197);

	/**
	 * Constructor
	 */
	public BasicButtonBarButtonUI() {
		// The colors are static, so each new instance overwrites them for every button. A key
		// missing from UIManager keeps the previous value.
		Color c;

		c = UIManager.getColor("ButtonBar.backgroundOver");
		if (c != null)
			backgroundOver = c;

		c = UIManager.getColor("ButtonBar.borderOver");
		if (c != null)
			borderOver = c;

		c = UIManager.getColor("ButtonBar.backgroundSelected");
		if (c != null)
			backgroundSelected = c;

		c = UIManager.getColor("ButtonBar.borderSelected");
		if (c != null)
			borderSelected = c;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		AbstractButton btn = (AbstractButton) c;
		btn.setRolloverEnabled(true);
		btn.setOpaque(false);
		/*
		 * Add a 3 pixels wide empty zone around the button.
		 */
		btn.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void paint(Graphics g, JComponent c) {

		AbstractButton btn = (AbstractButton) c;

		// Idle state (not rolled over, armed or selected) gets a white fill and a white outline.
		if (!btn.getModel().isRollover() && !btn.getModel().isArmed()
				&& !btn.getModel().isSelected()) {
			g.setColor(Color.white);
			// Width and height minus 1 keep drawRect's 1-pixel outline inside the component. For
			// example, a 40x20 button is outlined from (0,0) to (39,19).
			g.fillRect(0, 0, c.getWidth() - 1, c.getHeight() - 1);
			g.drawRect(0, 0, c.getWidth() - 1, c.getHeight() - 1);
		} else {
			Color savedColor = g.getColor();

			// Selected takes precedence over rollover, for both the fill and the border.
			if (btn.getModel().isSelected()) {
				g.setColor(backgroundSelected);
			} else {
				g.setColor(backgroundOver);
			}
			g.fillRect(0, 0, c.getWidth() - 1, c.getHeight() - 1);

			if (btn.getModel().isSelected()) {
				g.setColor(borderSelected);
			} else {
				g.setColor(borderOver);
			}
			g.drawRect(0, 0, c.getWidth() - 1, c.getHeight() - 1);
			// Restore the caller's color before super.paint draws the icon and text over the
			// decoration.
			g.setColor(savedColor);
		}

		super.paint(g, c);
	}
}
