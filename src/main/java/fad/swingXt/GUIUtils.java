/*
 * Static helpers that each pass their arguments unchanged to the Swing class and return its
 * result. The private constructor keeps the class from being instantiated.
 */
package fad.swingXt;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Window;
import java.util.List;

import javax.swing.JComponent;

/**
 * The older name of a few helpers of {@link Swing}; each hands on to it.
 */
public final class GUIUtils {

	/**
	 * One shared instance with all four sides zero; Insets fields are public, so a change made
	 * through it is seen by every user.
	 */
	public static final Insets EMPTY_INSETS = new Insets(0, 0, 0, 0);

	private GUIUtils() {
	}

	public static GridBagConstraints makeGBC(int x, int y, int anchor, int fill, Insets insets) {
		return Swing.makeGBC(x, y, anchor, fill, insets);
	}

	public static boolean hasParentWindowFocus(JComponent c) {
		return Swing.isParentWindowFocused(c);
	}

	public static void center(Window w) {
		Swing.center(w);
	}

	public static <T> List<T> components_by_class(Component c, Class<T> cls) {
		return Swing.components_by_class(c, cls);
	}
}
