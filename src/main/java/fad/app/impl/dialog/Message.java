package fad.app.impl.dialog;

import fad.util.LogUtils;

import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * A text shown to the user with its level (a LogUtils level value, INFO by default). The first
 * line of the text is its caption, the lines after it the body.
 */
public class Message {

	public static final Message EMPTY_MESSAGE = new Message("");

	private final String message;
	private final int type;

	public Message(String message) {
		this(message, LogUtils.INFO_INT);
	}

	public Message(String message, int type) {
		this.message = message == null ? "" : message;
		this.type = type;
	}

	public String getMessage() {
		return message;
	}

	public int getType() {
		return type;
	}

	/**
	 * The first line, or the whole text when it has one line.
	 */
	public String caption() {
		int nl = message.indexOf('\n');
		return nl < 0 ? message : message.substring(0, nl);
	}

	/**
	 * The lines after the caption, empty when the text has one line.
	 */
	public String text() {
		int nl = message.indexOf('\n');
		return nl < 0 ? "" : message.substring(nl + 1).trim();
	}

	public boolean isErrorMessage() {
		return type >= LogUtils.ERROR_INT;
	}

	public boolean isWarningMessage() {
		return type >= LogUtils.WARN_INT && type < LogUtils.ERROR_INT;
	}

	public boolean isEmpty() {
		return message.isEmpty();
	}

	/**
	 * The caption in bold, then the body; line breaks become &lt;br/&gt;. A text written in HTML
	 * (its callers mark words bold and break lines with tags) is shown as it is.
	 */
	public String to_html() {
		if (message.matches("(?s).*</?(html|b|br)\\b.*"))
			return message.replaceAll("</?html>", "");
		StringBuilder html = new StringBuilder();
		html.append("<b>").append(escape(caption())).append("</b>");
		if (!text().isEmpty())
			html.append("<br/>").append(escape(text()).replace("\n", "<br/>"));
		return html.toString();
	}

	/**
	 * The icon of the message's level from the look and feel.
	 */
	public Icon icon() {
		if (isErrorMessage())
			return UIManager.getIcon("OptionPane.errorIcon");
		if (isWarningMessage())
			return UIManager.getIcon("OptionPane.warningIcon");
		return UIManager.getIcon("OptionPane.informationIcon");
	}

	/**
	 * Shows the message on a label (as HTML with the level's icon) or a text component (as text).
	 */
	public void renderMessage(JComponent component) {
		if (component instanceof JLabel label) {
			label.setText(isEmpty() ? "" : "<html>" + to_html() + "</html>");
			label.setIcon(isEmpty() ? null : icon());
		} else if (component instanceof JTextComponent text_component) {
			text_component.setText(message);
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Message other))
			return false;
		return type == other.type && message.equals(other.message);
	}

	@Override
	public int hashCode() {
		return Objects.hash(message, type);
	}

	@Override
	public String toString() {
		return message;
	}
}
