package fad.swingXt.action;

import fad.app.impl.dialog.Message_dialog;

import java.util.ArrayList;

import ixrerix.saxon.Tiny_element;

/**
 * Action that shows a message to the user in a dialog.
 */
public class INMessageAction extends Swing_action_base {

	/** Creates a new INMessageAction */
	public INMessageAction() {
		this.setActionCommand("cmd_message");
	}

	/**
	 * Shows a message dialog built from the "title" and "message" parameters. A
	 * message given as a list whose first entry is an XML element is shown as the
	 * serialized element.
	 * 
	 * @return true if the dialog was not cancelled.
	 */
	protected boolean doExecute() {
		String title = (String) getParameter("title");
		Object message = getParameter("message");

		String message_text = "";

		if (message instanceof ArrayList) {
			ArrayList msgs = (ArrayList) message;
			Object first = msgs.get(0);

			if (first instanceof Tiny_element) {
				Tiny_element element = (Tiny_element) first;
				// Line breaks are stripped so the serialized element is shown as a single line.
				message_text = element.serialize().replace("\n", "").replace("\r", "");
			} else {
				message_text = (String) first;
			}
		} else {
			message_text = (String) message;
		}

		// The title is repeated as the first line of the dialog text.
		Message_dialog dialog = new Message_dialog(title, this.parent_app_window(), title + "\n" + message_text);
		dialog.show();
		if (!dialog.isDialogCancelled()) {
			return true;
		} else {
			return false;
		}
	}
}
