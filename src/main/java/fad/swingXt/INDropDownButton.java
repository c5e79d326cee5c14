package fad.swingXt;

import fad.swingXt.plaf.INDropDownButtonAddon;
import fad.swingXt.plaf.Swing_laf_addon_registry;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPopupMenu;

/**
 * An INDropDownButton imitates the UI of a common dropdown button.
 */
@SuppressWarnings("serial")
public class INDropDownButton extends Swing_button {

	/**
	 * @see javax.swing.JComponent#getUIClassID
	 */
	public static final String UI_CLASS_ID = "DropDownButtonUI";

	/**
	 * The JPopupMenu associated with this DropDownButton.
	 */
	protected JPopupMenu menu;

	static {
		// Registers the INDropDownButtonAddon once, when the class is first loaded, so it is in
		// place before any instance is constructed.
		Swing_laf_addon_registry.put_addon(new INDropDownButtonAddon());
	}

	/**
	 * Creates a dropdown-button where properties are taken from the Action
	 * supplied.
	 * @param a the Action used to specify the new button
	 */
	public INDropDownButton(Action a) {
		this(a, null);
	}

	/**
	 * Creates a dropdown-button with text.
	 * @param text the text of the button
	 */
	public INDropDownButton(String text) {
		// The cast selects the (String, JPopupMenu) constructor. A bare null would be ambiguous
		// with (String, Icon).
		this(text, (JPopupMenu)null);
	}

	/**
	 * Creates a dropdown-button with an icon.
	 * @param icon the Icon image to display on the button
	 */
	public INDropDownButton(Icon icon) {
		this(icon, null);
	}

	/**
	 * Creates a dropdown-button with initial text and an icon.
	 * @param text the text of the button
	 * @param icon  the Icon image to display on the button
	 */
	public INDropDownButton(String text, Icon icon) {
		this(text, icon, null);
	}

	/**
	 * Creates a dropdown-button where properties are taken from the Action
	 * supplied, and displays the given popup-menu.
	 * @param a the Action used to specify the new button
	 * @param menu the JPopupMenu to display if the button is pressed
	 */
	public INDropDownButton(Action a, JPopupMenu menu) {
		super(a);
		// The menu may be null. In that case no popup is associated until setPopupMenu is called.
		this.menu = menu;
	}

	/**
	 * Creates a dropdown-button with text and displays the popupMenu when the
	 * button is pressed.
	 *
	 * @param s
	 *            the text of the button
	 * @param menu
	 *            the JPopupMenu to display if the button is pressed
	 */
	public INDropDownButton(String s, JPopupMenu menu) {
		super(s);
		this.menu = menu;
	}

	/**
	 * Creates a dropdown-button with an icon and displays the popupMenu when
	 * the button is pressed.
	 *
	 * @param i
	 *            the Icon image to display on the button
	 * @param menu
	 *            the JPopupMenu to display if the button is pressed
	 */
	public INDropDownButton(Icon i, JPopupMenu menu) {
		super(i);
		this.menu = menu;
	}

	/**
	 * Creates a dropdown-button with initial text and an icon and displays the
	 * popupMenu when the button is pressed.
	 *
	 * @param s
	 *            the text of the button
	 * @param i
	 *            the Icon image to display on the button
	 * @param menu
	 *            the JPopupMenu to display if the button is pressed
	 */
	public INDropDownButton(String s, Icon i, JPopupMenu menu) {
		super(s, i);
		this.menu = menu;
	}

	/**
	 * Sets the popupMenu for this button
	 *
	 * @param menu
	 *            the JPopupMenu to display if the button is pressed
	 */
	public void setPopupMenu(JPopupMenu menu) {
		// The old menu is read before replacing it, so the "popupMenu" property change carries
		// both old and new values. No event fires when both are the same non-null menu.
		JPopupMenu oldMenu = getPopupMenu();
		this.menu = menu;
		firePropertyChange("popupMenu", oldMenu, menu);
		// The button is repainted after every menu change, even when the menu is unchanged.
		repaint();
	}

	/**
	 * returns the popupMenu for this DropDownButton
	 *
	 * @return the JPopupMenu associated with this button
	 */
	public JPopupMenu getPopupMenu() {
		return menu;
	}

	@Override
	public String getUIClassID() {
		return UI_CLASS_ID;
	}
}
