package fad.swingXt.html;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicHTML;

/**
 * The HTML support of Swing's labels (text that starts with "&lt;html&gt;"), under the program's
 * name; it hands on to {@link BasicHTML}.
 */
public final class Swing_basic_html {

	private Swing_basic_html() {
	}

	public static boolean isHTMLString(String text) {
		return BasicHTML.isHTMLString(text);
	}

	/** Sets (or, for plain text, removes) the HTML view the component renders its text with. */
	public static void updateRenderer(JComponent c, String text) {
		BasicHTML.updateRenderer(c, text);
	}
}
