package fad.swingXt.widget;

import fad.swingXt.action.Swing_action_base;
import fad.swingXt.resource.IIconSource;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JToolBar;

public class INToolBar extends JToolBar {

	public INToolBar() {
		super();
	}

	/**
	 * Creates a new tool bar with the specified orientation.
	 *
	 * @param orientation the orientation desired
	 */
	public INToolBar(int orientation) {
		super(orientation);
	}

	/**
	 * Creates a new tool bar with the specified name. The name is used as the title of the undocked
	 * toolbar.
	 *
	 * @param name the name of the tool bar
	 * @param orientation the orientation desired
	 */
	public INToolBar(String name, int orientation) {
		super(name, orientation);
	}

	/**
	 * Creates a new tool bar with the specified name. The name is used as the title of the undocked
	 * toolbar.
	 *
	 * @param name the name of the tool bar
	 */
	public INToolBar(String name) {
		super(name);
	}

	/**
	 * Overrides <code>JToolBar.createActionComponent</code> to use the 24 pixel enabled icon of
	 * <code>Swing_action_base</code> actions.
	 *
	 * @param action the <code>Action</code> used to create the new component
	 * @return the button to be added
	 */
	@Override
	protected JButton createActionComponent(Action action) {
		JButton b = super.createActionComponent(action);

		// A null from the superclass is passed through unchanged.
		if (b == null) {
			return null;
		}

		// Only Swing_action_base actions get their icon replaced; other actions, or a null 24 px
		// icon, keep the icon the superclass set from the action.
		if (action instanceof Swing_action_base) {
			Icon icon = ((Swing_action_base) action).getIcon(IIconSource.IconSize.SIZE_24, IIconSource.IconType.ENABLED);
			if (icon != null) {
				b.setIcon(icon);
			}
		}

		return b;
	}
}
