package fad.swingXt;

import java.awt.Component;
import java.awt.Rectangle;

/**
 * Gives a component new bounds; a window's bounds are fitted to the screen first.
 */
public abstract class Swing_component_resizer {

	public void resize(Component component, int x, int y, int width, int height) {
		setup_bounds(component, x, y, width, height);
	}

	protected void setup_bounds(Component component, int x, int y, int width, int height) {
		Rectangle r = new Rectangle(x, y, width, height);
		if (component instanceof java.awt.Window)
			Swing.fit_to_screen(r);
		component.setBounds(r);
		component.validate();
	}
}
