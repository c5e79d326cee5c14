/*
 * Collects a login name and a password in a dialog whose only page is an inner view. That view
 * lays out fields owned by the dialog, so the getters read those fields directly. showPage creates
 * the view once and hands it, wrapped in a SingleViewPageDescriptor, to the inherited showPage.
 * prepareWindowForView then sets the title, the prompt and the optional error, and
 * updatePageComponent packs, widens and centres the window. The view's two buttons pass cmd_cancel
 * or cmd_ok to the dialog's execute.
 */
package fad.app.impl.dialog;

import fad.app.IApplicationPage;
import fad.app.IApplicationWindow;
import fad.app.IView;
import fad.app.IViewDescriptor;
import fad.app.impl.view.View_base;
import fad.app.page.Button_bar_action_supplier;
import fad.app.page.SingleViewPageDescriptor;
import fad.swingXt.Swing;
import fad.swingXt.Swing_panel;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_list;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collection;
import java.util.HashMap;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks for a login name and a password. After show() or showPage() returns, isDialogCancelled()
 * tells whether the user declined, and getLoginName() and getPassword() hold the answer.
 */
public class Login_dialog extends Application_dialog {

	private final JLabel username_label = new JLabel("Benutzername");
	private final JLabel password_label = new JLabel("Passwort");
	/**
	 * Widths are in columns, 20 each. updatePageComponent later widens the dialog to at least a
	 * scaled 420 pixels.
	 */
	private final JTextField username_field = new JTextField(20);
	private final JPasswordField password_field = new JPasswordField(20);
	private final String error_message;
	/**
	 * Read each time the view gains focus, so the latest setLoginName call decides which field
	 * gets the focus.
	 */
	private boolean focus_password = false;
	/**
	 * Created on the first showPage and reused afterwards, so a second showing keeps the same
	 * components and cached button actions.
	 */
	private Login_view view;

	public Login_dialog() {
		this((IApplicationWindow) null);
	}

	public Login_dialog(IApplicationWindow parentWindow) {
		this(parentWindow, null);
	}

	/**
	 * @param error_message shown above the fields, e.g. why a former login failed; may be null
	 */
	public Login_dialog(IApplicationWindow parentWindow, String error_message) {
		super(parentWindow);
		this.error_message = error_message;
	}

	public String getLoginName() {
		return username_field.getText();
	}

	public String getPassword() {
		// Builds a new String from the char array the field returns; an empty field gives an empty
		// string.
		return new String(password_field.getPassword());
	}

	public void setLoginName(String name) {
		setLoginName(name, false);
	}

	/**
	 * @param focus_password true gives the password field the focus, as the name is known
	 */
	public void setLoginName(String name, boolean focus_password) {
		username_field.setText(name);
		this.focus_password = focus_password;
	}

	public void set_username_label(String label) {
		username_label.setText(label);
	}

	public void set_password_label(String label) {
		password_label.setText(label);
	}

	@Override
	public void show() {
		showPage();
	}

	@Override
	public void showPage() {
		// Empties the window configurer's title before the page is shown; prepareWindowForView
		// sets the dialog's own title.
		getWindowConfigurer().setTitle("");
		if (view == null)
			view = new Login_view();
		SingleViewPageDescriptor descriptor = new SingleViewPageDescriptor();
		descriptor.setViewDescriptor(view);
		showPage(descriptor);
	}

	@Override
	protected void prepareWindowForView(Container window) {
		getDialog().setTitle("Anmeldung");
		getDialog().setMessage("Bitte geben Sie Ihren Benutzernamen und Ihr Passwort ein.");
		// Only a non-null error is passed on; otherwise just the prompt is set.
		if (error_message != null)
			getDialog().setErrorMessage(error_message);
		getDialog().setResizable(true);
	}

	/**
	 * Sized once the view with its fields and the button bar are in (prepareWindowForView runs
	 * before them).
	 */
	@Override
	protected void updatePageComponent(IApplicationPage previousPage) {
		super.updatePageComponent(previousPage);
		getDialog().pack();
		// Keeps the packed height but makes the width at least Swing.scale(420). At scale 1, a
		// dialog packed to 350 wide becomes 420, and one packed to 500 stays 500.
		getDialog().setSize(Math.max(getDialog().getWidth(), Swing.scale(420)), getDialog().getHeight());
		Swing.center(getDialog(), getParent());
	}

	/**
	 * An inner class, so its actions reach the enclosing dialog's execute and it lays out the
	 * dialog's own fields.
	 */
	private class Login_view extends View_base implements IViewDescriptor, Button_bar_action_supplier {

		private Collection<Action> actions_for_button_bar;

		@Override
		public String getId() {
			// The class name serves as the id, the same for every instance.
			return Login_view.class.getName();
		}

		@Override
		public String getName() {
			return "Anmeldung";
		}

		@Override
		public IView createView(IApplicationPage page) {
			// The descriptor is the view itself, so every page gets this one instance.
			return this;
		}

		@Override
		protected JComponent create_component() {
			Swing_panel panel = new Swing_panel(new GridBagLayout());
			panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
			add_row(panel, 0, username_label, username_field);
			add_row(panel, 1, password_label, password_field);
			return panel;
		}

		private void add_row(Swing_panel panel, int row, JLabel label, JComponent field) {
			// Links the label to its field for mnemonics and accessibility.
			label.setLabelFor(field);
			GridBagConstraints lc = new GridBagConstraints();
			lc.gridx = 0;
			lc.gridy = row;
			// Labels sit in column 0 at line start, with 12 pixels after them. Fields in column 1
			// take all extra width (weightx 1, horizontal fill), so widening the dialog widens
			// only the fields.
			lc.anchor = GridBagConstraints.LINE_START;
			lc.insets = new Insets(4, 0, 4, 12);
			panel.add(label, lc);
			GridBagConstraints fc = new GridBagConstraints();
			fc.gridx = 1;
			fc.gridy = row;
			fc.weightx = 1;
			fc.fill = GridBagConstraints.HORIZONTAL;
			fc.insets = new Insets(4, 0, 4, 0);
			panel.add(field, fc);
		}

		@Override
		public void on_view_focus_gain() {
			(focus_password ? password_field : username_field).requestFocusInWindow();
		}

		private Swing_action answer_action(final String command, String name) {
			Swing_action action = new Swing_action() {
				@Override
				protected boolean doExecute() throws Throwable {
					// Hands the command to the dialog with a copy of the action's parameters in a
					// new HashMap.
					return Login_dialog.this.execute(command, new HashMap<>(getParameters()));
				}
			};
			action.setActionCommand(command);
			action.setName(name);
			return action;
		}

		@Override
		public Collection<Action> actions_for_button_bar() {
			// Built once and cached; a collection passed to the setter replaces it from then on.
			if (actions_for_button_bar == null) {
				Swing_action_list list = new Swing_action_list();
				list.addGlue();
				// The command strings equal Alert_message_view.CMD_CANCEL and CMD_OK.
				list.add(answer_action("cmd_cancel", "Abbrechen"));
				list.addGap();
				list.add(answer_action("cmd_ok", "Anmelden"));
				actions_for_button_bar = list;
			}
			return actions_for_button_bar;
		}

		@Override
		public void actions_for_button_bar(Collection<Action> actions) {
			this.actions_for_button_bar = actions;
		}
	}
}
