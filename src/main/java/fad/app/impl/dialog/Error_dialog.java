/*
 * Builds an error dialog on Message_dialog by putting its own page in place of the plain one.
 * createAlertMessagePage makes an Error_page and gives it the dialog's message. The page fills a
 * read-only monospaced text area from the detailed message of an ErrorInfo, and only when there is
 * one it adds that area in a scroll pane below the message and counts its height in the preferred
 * height. The message must be set before create_component runs, as it is here, or the details area
 * is left out.
 */
package fad.app.impl.dialog;

import fad.app.error.ErrorInfo;
import fad.app.page.Alert_message_view;
import fad.swingXt.Swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows an error: its message, and below it the detailed text (such as the stack trace) in a
 * scrollable area.
 */
public class Error_dialog extends Message_dialog {

	public Error_dialog(ErrorInfo info) {
		// Without a title, the info's caption serves as the dialog title.
		super(info.getTitle() != null ? info.getTitle() : info.caption(), info);
	}

	@Override
	protected Alert_message_view createAlertMessagePage() {
		Alert_message_view page = new Error_page();
		page.setMessage(getMessage());
		return page;
	}

	private static class Error_page extends Alert_message_view {

		private final JTextArea details = new JTextArea();

		private String detailed_message() {
			return getMessage() instanceof ErrorInfo info ? info.getDetailedErrorMessage() : null;
		}

		@Override
		public void setMessage(Message message) {
			super.setMessage(message);
			// An empty string clears the area when the new message has no details. Setting the
			// caret to 0 shows the top of a long text rather than its end.
			details.setText(detailed_message() != null ? detailed_message() : "");
			details.setCaretPosition(0);
		}

		@Override
		protected JComponent create_component() {
			JComponent panel = super.create_component();
			if (detailed_message() != null) {
				details.setEditable(false);
				// Keeps the look and feel's font size and changes only the family.
				details.setFont(new Font(Font.MONOSPACED, Font.PLAIN, details.getFont().getSize()));
				JScrollPane scroll = new JScrollPane(details);
				scroll.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
				// A fixed preferred size makes a long text scroll instead of growing the dialog.
				// details_height keeps this size and getPreferredHeight in step.
				scroll.setPreferredSize(new Dimension(Swing.scale(400), details_height()));
				panel.add(scroll, BorderLayout.SOUTH);
			}
			return panel;
		}

		private int details_height() {
			return Swing.scale(200);
		}

		@Override
		public int getPreferredHeight(int width) {
			// For example, if super returns 84 and there are details at scale 1, the result is 84
			// + 200 = 284.
			return super.getPreferredHeight(width) + (detailed_message() != null ? details_height() : 0);
		}
	}
}
