package fad.swingXt.action;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

import fad.swingXt.OldInButton;
import fad.swingXt.Swing_button;
import fad.swingXt.Swing_toggle_button;
import fad.swingXt.Swing_tree;
import fad.swingXt.Swing_unified_toolbar;
import fad.swingXt.dialog.ButtonAreaDialog;

/**
 * Builds the Swing controls of actions and action lists: menu bars, menus, popup menus, buttons,
 * drop-down buttons, tool bars, button bars and action trees. In lists, null members become
 * separators, gap and glue members spaces.
 */
public class Swing_action_factory {

	/** The id of the action list the menu bar is built from. */
	public static final String MENU_BAR_LIST_ID = "menuBar";

	private static Swing_action_factory instance;

	private final Action_mgr actionManager;

	public Swing_action_factory(Action_mgr actionManager) {
		this.actionManager = actionManager;
		synchronized (Swing_action_factory.class) {
			if (instance == null)
				instance = this;
		}
	}

	public static synchronized Swing_action_factory getInstance() {
		if (instance == null)
			// without a manager of its own it asks the current Action_mgr each time
			instance = new Swing_action_factory(null);
		return instance;
	}

	private Action_mgr actionManager() {
		return actionManager != null ? actionManager : Action_mgr.getInstance();
	}

	private static boolean isStateAction(Action a) {
		return a instanceof Swing_action_base && ((Swing_action_base) a).isStateAction();
	}

	private static boolean isSpacer(Action a) {
		return a instanceof GapActionListMember || a instanceof GlueActionListMember;
	}

	// ------------------------------------------------------------------ menus

	/** The menu bar of the registered "menuBar" list, or null without one. */
	public JMenuBar createMenuBar() {
		Swing_action_list list = actionManager().getActionList(MENU_BAR_LIST_ID);
		return list == null ? null : createMenuBar(list);
	}

	public JMenuBar createMenuBar(Swing_action_list list) {
		JMenuBar bar = new JMenuBar();
		for (Action a : list) {
			if (a instanceof Swing_action_list)
				bar.add(createMenu((Swing_action_list) a));
			else if (a instanceof GlueActionListMember)
				bar.add(Box.createHorizontalGlue());
			else if (a != null && !isSpacer(a))
				bar.add(createMenuItem(a));
		}
		return bar;
	}

	public JMenu createMenu(Swing_action_list list) {
		JMenu menu = new JMenu(list);
		fill(menu.getPopupMenu(), list);
		return menu;
	}

	public JMenuItem createMenuItem(Action a) {
		if (a instanceof Swing_action_list)
			return createMenu((Swing_action_list) a);
		JMenuItem item = isStateAction(a) ? new JCheckBoxMenuItem(a) : new JMenuItem(a);
		Object tip = a.getValue(Action.SHORT_DESCRIPTION);
		if (tip != null)
			item.setToolTipText(tip.toString());
		return item;
	}

	public JPopupMenu createPopupMenu(Swing_action_list list) {
		JPopupMenu popup = new JPopupMenu();
		fill(popup, list);
		return popup;
	}

	public JPopupMenu createPopupMenu(Collection<Action> actions) {
		JPopupMenu popup = new JPopupMenu();
		fill(popup, actions);
		return popup;
	}

	private void fill(JPopupMenu popup, Collection<? extends Action> actions) {
		boolean separatorPending = false;
		for (Action a : actions) {
			if (a == null || isSpacer(a)) {
				separatorPending = popup.getComponentCount() > 0;
				continue;
			}
			if (separatorPending)
				popup.addSeparator();
			separatorPending = false;
			popup.add(createMenuItem(a));
		}
	}

	// ------------------------------------------------------------------ buttons

	/** A toggle button for a state action, a drop-down button for a list, else a push button. */
	public AbstractButton createButton(Action a) {
		if (a instanceof Swing_action_list) {
			AbstractButton b = configureDropDownButton(new OldInButton(a));
			b.addActionListener(new PopupHandler(b, (Swing_action_list) a));
			return b;
		}
		AbstractButton b = isStateAction(a) ? new Swing_toggle_button(a) : new Swing_button(a);
		configureButton(b);
		return b;
	}

	/**
	 * Sets up a button for its action: the tool tip of the action, and for an action list the
	 * popup of its members.
	 */
	public void configureButton(AbstractButton button) {
		Action a = button.getAction();
		if (a == null)
			return;
		Object tip = a.getValue(Action.SHORT_DESCRIPTION);
		if (tip != null)
			button.setToolTipText(tip.toString());
		if (a instanceof Swing_action_list) {
			for (ActionListener l : button.getActionListeners())
				if (l instanceof PopupHandler)
					return;
			button.addActionListener(new PopupHandler(button, (Swing_action_list) a));
		}
	}

	/** A drop-down button shows its list's popup instead of running an action itself. */
	public AbstractButton configureDropDownButton(AbstractButton button) {
		Action a = button.getAction();
		if (a != null) {
			Object tip = a.getValue(Action.SHORT_DESCRIPTION);
			if (tip != null)
				button.setToolTipText(tip.toString());
		}
		button.putClientProperty("JButton.buttonType", "roundRect");
		button.setText(button.getText() == null ? "\u25BE" : button.getText() + " \u25BE");
		return button;
	}

	/** The button opens a popup of the actions instead of running its own action. */
	public void attachMenuToButton(AbstractButton button, List<?> actions) {
		for (ActionListener l : button.getActionListeners())
			if (l instanceof PopupHandler)
				button.removeActionListener(l);
		Swing_action_list list = new Swing_action_list();
		for (Object o : actions)
			list.add(o instanceof Action ? (Action) o : null);
		button.addActionListener(new PopupHandler(button, list));
	}

	/**
	 * Puts a button for each action into the dialog's button area (null members as gaps, glue as
	 * filler) and returns the buttons by action command.
	 */
	public Map<String, AbstractButton> createButtonBar(ButtonAreaDialog dialog, Collection<?> actions) {
		Map<String, AbstractButton> buttons = new LinkedHashMap<>();
		for (Object o : actions) {
			if (o == null)
				dialog.addGap();
			else if (o instanceof GlueActionListMember)
				dialog.addFiller();
			else if (o instanceof GapActionListMember)
				dialog.addGap(((GapActionListMember) o).getGap());
			else if (o instanceof Action) {
				Action a = (Action) o;
				AbstractButton b = createButton(a);
				dialog.addButton(b);
				Object cmd = a.getValue(Action.ACTION_COMMAND_KEY);
				if (cmd != null)
					buttons.put(cmd.toString(), b);
			}
		}
		return buttons;
	}

	public Swing_unified_toolbar createUnifiedToolBar(Swing_action_list list) {
		Swing_unified_toolbar toolbar = new Swing_unified_toolbar();
		for (Action a : list)
			if (a != null)
				toolbar.addAction(a);
		return toolbar;
	}

	// ------------------------------------------------------------------ trees

	/** A tree of the registered action list: nested lists as branches, actions as leaves. */
	public Swing_tree createActionTree(String listId) {
		Swing_action_list list = actionManager().getActionList(listId);
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(list);
		if (list != null)
			addNodes(root, list);
		Swing_tree tree = new Swing_tree(root);
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		return tree;
	}

	private void addNodes(DefaultMutableTreeNode parent, Swing_action_list list) {
		for (Action a : list) {
			if (a == null || isSpacer(a))
				continue;
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(a);
			parent.add(node);
			if (a instanceof Swing_action_list)
				addNodes(node, (Swing_action_list) a);
		}
	}

	// ------------------------------------------------------------------ popups of buttons

	/** The popup of a drop-down button; leads back to its button. */
	public static class ButtonPopupMenu extends JPopupMenu {
		private static final long serialVersionUID = 1L;
		private final AbstractButton button;

		public ButtonPopupMenu(AbstractButton button) {
			this.button = button;
			setInvoker(button);
		}

		public Component getButton() {
			return button;
		}
	}

	/** Shows the members of the list in a popup under the button when the button is pressed. */
	public static class PopupHandler implements ActionListener {
		private final AbstractButton button;
		private final Swing_action_list list;

		public PopupHandler(AbstractButton button, Swing_action_list list) {
			this.button = button;
			this.list = list;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			ButtonPopupMenu popup = new ButtonPopupMenu(button);
			getInstance().fill(popup, list);
			if (popup.getComponentCount() > 0)
				popup.show(button, 0, button.getHeight());
		}
	}
}
