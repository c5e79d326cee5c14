package fad.swingXt;

import javax.swing.JSplitPane;
import javax.swing.plaf.SplitPaneUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * The program's split pane; it gives access to its divider.
 */
public class INSplitPane extends JSplitPane {

	private static final long serialVersionUID = 1L;

	public INSplitPane() {
		super();
	}

	public INSplitPane(int orientation) {
		super(orientation);
	}

	/** The divider of the basic look and feel's split pane, null for another one. */
	public BasicSplitPaneDivider getDivider() {
		SplitPaneUI ui = getUI();
		return ui instanceof BasicSplitPaneUI ? ((BasicSplitPaneUI) ui).getDivider() : null;
	}
}
