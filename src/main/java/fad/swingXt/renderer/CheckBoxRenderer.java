/*
 * A JCheckBox for renderers that is opaque and unfocusable and paints no border; it turns on text
 * anti-aliasing before normal painting.
 */
package fad.swingXt.renderer;

import fad.swingXt.Swing;

import java.awt.Graphics;

import javax.swing.JCheckBox;

public class CheckBoxRenderer extends JCheckBox {

	public CheckBoxRenderer() {
		super();
		setBorderPainted(false);
		setOpaque(true);
		setFocusable(false);
	}

	@Override
	protected void paintComponent(Graphics g) {
		Swing.setup_text_anti_aliasing(g); // anti aliasing
		super.paintComponent(g);
	}

}
