package fad.swingXt;

import javax.swing.JTabbedPane;

/**
 * The program's tabbed pane: its tabs scroll in one row instead of wrapping into several.
 */
public class Swing_tab_pane extends JTabbedPane {

	private static final long serialVersionUID = 1L;

	public Swing_tab_pane() {
		super(TOP, SCROLL_TAB_LAYOUT);
	}

	public Swing_tab_pane(int tabPlacement) {
		super(tabPlacement, SCROLL_TAB_LAYOUT);
	}
}
