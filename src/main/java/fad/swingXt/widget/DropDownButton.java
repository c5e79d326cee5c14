/*
 * Extends the project's button so that a click shows a popup menu, anchored by default just under
 * the button. Each setPopupMenu overload ends in the single-argument form, which stores the menu
 * and registers the inner listener. The listener then resolves the invoker and position when an
 * action event arrives.
 */
package fad.swingXt.widget;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPopupMenu;

public class DropDownButton extends Button {

	private JPopupMenu popup = null;
	private DropDownListener dropDownListener = new DropDownListener();
	/**
	 * -1 marks a coordinate that is left to be computed on the first click.
	 */
	private int x = -1;
	private int y = -1;
	private Component invoker;

	public DropDownButton(String text) {
		super(text);
	}

	public DropDownButton(Icon icon) {
		super(icon);
	}

	public DropDownButton() {
		super();
	}

	public JPopupMenu getPopupMenu() {
		return popup;
	}

	public void setPopupMenu(JPopupMenu popup, Component invoker, int x, int y) {
		this.invoker = invoker;
		this.x = x;
		this.y = y;

		setPopupMenu(popup);
	}

	public void setPopupMenu(JPopupMenu popup, Component invoker) {
		this.setPopupMenu(popup, invoker, -1, -1);
	}

	public void setPopupMenu(JPopupMenu popup) {
		this.popup = popup;
		this.addActionListener(dropDownListener);
	}

	/**
	 * Each action becomes one menu item, in array order.
	 */
	public void setPopupMenu(Action[] actions) {
		JPopupMenu menu = new JPopupMenu();
		for (int i = 0; i < actions.length; i++) {
			menu.add(actions[i]);
		}
		this.setPopupMenu(menu);
	}

	private class DropDownListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Without a popup a click does nothing. The resolved defaults are written back into
			// the fields, so later clicks reuse them; for a 25-pixel-high button the menu opens at
			// (0, 25), right below it.
			if (popup != null) {
				if (invoker == null) {
					invoker = DropDownButton.this;
				}
				if (x == -1) {
					x = 0;
				}
				if (y == -1) {
					y = invoker.getSize().height;
				}
				popup.show(invoker, x, y);
			}
		}
	}
}
