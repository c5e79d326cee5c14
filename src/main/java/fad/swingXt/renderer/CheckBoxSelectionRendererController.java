/*
 * Shows a cell as a check box whose checked state is held by the check-list manager from the
 * component adapter, and toggles that state when a click lands on the box icon. configureState
 * enables the manager and passes on a selection mode if one was set. configureContent fills in the
 * text, top alignment and the checked state for each row. hasRollover and doClick use the same hit
 * test: the point is mapped to a cell, and only the band from the cell's left edge plus the
 * renderer's left inset, up to the width of the look and feel's check box icon, counts as a hit.
 */
package fad.swingXt.renderer;

import fad.swingXt.INCheckListManager;
import fad.util.SystemUtil;

import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class CheckBoxSelectionRendererController extends ButtonRendererController {

	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * -1 means no mode was set, and configureState then leaves the manager's own mode unchanged.
	 */
	private int selectionMode = -1;

	public CheckBoxSelectionRendererController() {
		setHorizontalAlignment(SwingConstants.LEFT);
	}

	public void setSelectionMode(int selectionMode) {
		this.selectionMode = selectionMode;
	}

	public int getSelectionMode() {
		return selectionMode;
	}

	@Override
	protected void configureState() {
		super.configureState();
		getComponentAdapter().getCellBounds(getRow(), getCol());
		INCheckListManager cl = getCheckListManager();
		if (cl != null) {
			cl.setEnabled(true);
			if (selectionMode != -1)
				cl.setSelectionMode(getSelectionMode());
		}

	}

	@Override
	protected void configureContent() {
		String s = getStringValue();
		// A text template, when set, replaces the cell's string value, and parseParameters fills
		// it in from this controller's current cell context.
		if (getText() != null)
			s = LabelRendererController.parseParameters(getText(), this);

		getRendererComponent().setVerticalAlignment(SwingConstants.TOP);
		getRendererComponent()
				.setVerticalTextPosition(SwingConstants.TOP);

		getRendererComponent().setText(s);
		// When SystemUtil.is_mac() reports true, the font is derived at 11 points.
		if (SystemUtil.is_mac()) {
			Font f = getRendererComponent().getFont().deriveFont(11f);
			getRendererComponent().setFont(f);
		}

		INCheckListManager cl = getCheckListManager();
		if (cl != null) {
			int row = getRow();
			// The view row is converted to a model index, so sorting or filtering the view does
			// not shift which entry's selection is shown.
			int modelRow = getComponentAdapter().convertRowIndexToModel(row);
			getRendererComponent().setSelected(
					cl.isSelectedIndex(modelRow));
		}

	}

	protected INCheckListManager getCheckListManager() {
		return getComponentAdapter().getCheckListManager();
	}

	@Override
	public boolean hasRollover(Point releaseLoc) {
		Point p = getComponentAdapter().locationToCellCoordinates(releaseLoc);
		if (p == null)
			return false;
		Rectangle bounds = getComponentAdapter().getCellBounds(p.y, p.x);
		Insets insets = getRendererComponent().getInsets();
		int iconWidth = UIManager.getIcon("CheckBox.icon").getIconWidth();
		int x = releaseLoc.x;
		// Example: a cell at x 100 with a left inset of 2 and a 13-pixel icon accepts x from 102
		// to 115 inclusive, and only when the hit row equals the current row.
		if (p.y == getRow()
				&& (x >= bounds.x + insets.left && x <= bounds.x + insets.left
						+ iconWidth)) {
			return true;
		}

		return false;
	}

	@Override
	public void doClick(Point releaseLoc) {
		super.doClick(releaseLoc);

		INCheckListManager cl = getCheckListManager();
		if (cl != null) {
			Point p = getComponentAdapter()
					.locationToCellCoordinates(releaseLoc);
			if (p == null)
				return;
			Rectangle bounds = getComponentAdapter().getCellBounds(p.y, p.x);
			Insets insets = getRendererComponent().getInsets();
			int iconWidth = UIManager.getIcon("CheckBox.icon").getIconWidth();
			int x = releaseLoc.x;
			if (x >= bounds.x + insets.left
					&& x <= bounds.x + insets.left + iconWidth) {
				// The row toggled is getRow(), converted to its model index; the hit cell's row
				// p.y is only used to find the bounds.
				int row = getRow();
				cl.toggleSelection(getComponentAdapter()
						.convertRowIndexToModel(row));
			}
		}
	}

}
