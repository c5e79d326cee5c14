package fad.swingXt.action;

import fad.app.impl.dialog.ConfirmDialog;
import fad.app.impl.dialog.Message;

/**
 * Action that asks the user for confirmation with a dialog.
 */
public class INConfirmAction extends Swing_action_base {

	/** Creates a new INConfirmAction */
	public INConfirmAction() {
		this.setActionCommand("cmd_confirm");
	}

	/**
	 * Shows a confirmation dialog built from the "title" and "message"
	 * parameters.
	 * 
	 * @return true if the dialog was not cancelled.
	 */
	protected boolean doExecute() {
		String title = (String) getParameter("title");
		String message_text = (String) getParameter("message");

		// The title is repeated as the first line of the dialog text. A missing parameter appears
		// as the text "null".
		Message message = new Message(title + "\n" + message_text);

		ConfirmDialog diag = new ConfirmDialog(title, this.parent_app_window(), message);
		diag.show();
		// Returns true unless the user cancelled.
		if (!diag.isDialogCancelled()) {
			return true;
		} else {
			return false;
		}
	}
}
