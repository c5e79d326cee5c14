package fad.app.impl.dialog;

import fad.app.IApplicationWindow;
import fad.app.page.Alert_message_view;
import fad.swingXt.action.Swing_action;

/**
 * A message dialog that asks to confirm: it offers "Abbrechen" beside "OK", and
 * isDialogCancelled() tells whether the user declined.
 */
public class ConfirmDialog extends Message_dialog {

	public ConfirmDialog(IApplicationWindow parentWindow) {
		super(parentWindow);
	}

	public ConfirmDialog(String title, String message) {
		super(title, message);
	}

	public ConfirmDialog(String title, IApplicationWindow parentWindow, Message message) {
		super(title, parentWindow, message);
	}

	@Override
	protected Alert_message_view createAlertMessagePage() {
		Alert_message_view page = new Confirm_page();
		page.setMessage(getMessage());
		return page;
	}

	private static class Confirm_page extends Alert_message_view {

		@Override
		protected Swing_action create_cancel_action() {
			return answer_action(CMD_CANCEL, "Abbrechen");
		}
	}
}
