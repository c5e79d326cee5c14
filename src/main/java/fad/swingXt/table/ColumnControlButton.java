package fad.swingXt.table;

import javax.swing.JButton;
import javax.swing.UIManager;

import fad.swingXt.Swing_table;

/**
 * The button in the corner of a table's scroll pane: it opens the popup that shows, hides and
 * orders the table's columns.
 */
public class ColumnControlButton extends JButton {

	private static final long serialVersionUID = 1L;

	private final Swing_table table;
	private TableControlPopup popup;

	public ColumnControlButton(Swing_table table) {
		super("\u22EE");
		this.table = table;
		setFocusable(false);
		setMargin(new java.awt.Insets(0, 0, 0, 0));
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		setToolTipText("Spalten");
		addActionListener(e -> show_popup());
	}

	private void show_popup() {
		if (popup == null)
			popup = new TableControlPopup(table);
		popup.show(this, getWidth() - popup.getPreferredSize().width, getHeight());
	}
}
