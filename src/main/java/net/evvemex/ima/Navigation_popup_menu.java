/*
 * Popup menu that creates a Swing_chrome_view and loads a fixed HTML paragraph into it at
 * construction.
 */
package net.evvemex.ima;

import fad.swingXt.Swing_chrome_view;

import javax.swing.JPopupMenu;

public class Navigation_popup_menu extends JPopupMenu {

	private final Swing_chrome_view swing_chrome_view = new Swing_chrome_view();

	public Navigation_popup_menu() {
		swing_chrome_view.load_text("<p>Hallo Welt</p>");
	}

}
