/*
 * Renders a boolean cell as a borderless Swing_button with checked or unchecked icons. It swaps in
 * hover icons when the parent's "__rollOver__" client property, a Point, falls on this cell. A
 * click expands the action's default parameters for the row, then runs the action on the row's
 * UI_node if that node has the command.
 */
package fad.swingXt.renderer;

import fad.lang.Types;
import fad.swingXt.Swing_button;
import fad.swingXt.action.Swing_action;
import fad.swingXt.node.UI_node;

import java.awt.Point;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComboBox;

public class BooleanCheckBoxRendererController extends AbstractRendererController<Swing_button> {

	private Icon	uncheckedIcon;
	private Icon	checkedIcon;
	private Icon	uncheckedHoverIcon;
	private Icon	checkedHoverIcon;

	public BooleanCheckBoxRendererController() {
		super();
	}

	@Override
	protected Swing_button createRendererComponent() {
		Swing_button comp = new Swing_button();
		// No border and no content fill, so only the icon is visible.
		comp.setBorder(null);
		comp.setContentAreaFilled(false);
		comp.setBorderPainted(false);
		return comp;
	}

	@Override
	public void doClick(Point point) {
		Swing_action action = (Swing_action) getRendererComponent().getAction();
		action.putParameter("__source__", getRendererComponent());
		Map<?, ?> defaults = action.getDefaults();
		// Each default value is expanded for the current row through parseParameter and stored
		// back under the same key, so the execute call sees row-specific values.
		for (Map.Entry<?, ?> param : defaults.entrySet()) {
			Object value = parseParameter(param.getValue());
			action.putDefaultParameter(param.getKey(), value);
		}
		UI_node node = getNode();
		if (node != null) {
			if (node.hasAction(action.getActionCommand())) {
				try {
					node.execute(action.getActionCommand(), action.getDefaults());
				} catch (Throwable e) {
					throw new RuntimeException("failed to execute action for node from RolloverCheckBoxRenderController");
				}
			}
		}
	}

	protected UI_node getNode() {
		return getNode(getRow());
	}

	@SuppressWarnings("deprecation")
	protected UI_node getNode(int row) {
		// The view row indexes the adapter's node list directly. A null list or a row out of range
		// gives null, and doClick then does nothing.
		List<?> nodes = getComponentAdapter().nodes();
		if (nodes != null && row >= 0 && row < nodes.size()) {
			return (UI_node) nodes.get(row);
		}
		return null;
	}

	@Override
	protected void configureContent() {

		Icon i = (getValueForCheckBox()) ? checkedIcon : uncheckedIcon;

		getRendererComponent().setIcon(i);

	}

	@Override
	public boolean hasRollover(Point point) {
		// The cell point has the column as x and the row as y. Inside a JComboBox only the column
		// must match; elsewhere both must match.
		Point pt = getComponentAdapter().locationToCellCoordinates(point);
		if (getComponentAdapter().getComponent() instanceof JComboBox) {
			if (pt != null && pt.x == getCol()) {
				return true;
			}
		}
		return (pt != null && pt.x == getCol() && pt.y == getRow());
	}

	@Override
	protected void configurePainter() {
		super.configurePainter();
		Point rollOverNode = (Point) getParent().getClientProperty("__rollOver__");
		// The painter step runs after configureContent, so the hover icon set here replaces the
		// one chosen there.
		Icon i = (getValueForCheckBox()) ? checkedIcon : uncheckedIcon;
		if (rollOverNode != null) {
			if (hasRollover(rollOverNode)) {
				if (i.equals(checkedIcon)) {
					getRendererComponent().setIcon(checkedHoverIcon);
				} else {
					getRendererComponent().setIcon(uncheckedHoverIcon);
				}
			}
		}

	}

	private Boolean getValueForCheckBox() {
		return Types.bool(getValue());
	}

	public void setCheckedIcon(Icon icon) {
		checkedIcon = icon;
	}

	public void setUncheckedIcon(Icon icon) {
		uncheckedIcon = icon;
	}

	public void setCheckedHoverIcon(Icon icon) {
		checkedHoverIcon = icon;
	}

	public void setUncheckedHoverIcon(Icon icon) {
		uncheckedHoverIcon = icon;
	}

	public void setAction(Swing_action action) {
		getRendererComponent().setAction(action);
	}

}
