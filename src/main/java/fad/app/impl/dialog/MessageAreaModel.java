/*
 * Holds the current message of a message area and tells property-change listeners whenever it
 * changes, naming a delegate as the event source. Callers set the message, then ask its kind or
 * render it onto a component; listeners registered under any name other than "message" are
 * ignored.
 */
package fad.app.impl.dialog;

import fad.app.IMessagable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JComponent;

public class MessageAreaModel implements IMessagable {

	private Message message = Message.EMPTY_MESSAGE;
	private PropertyChangeSupport support = new PropertyChangeSupport(this);
	/**
	 * Source of fired events; the no-argument constructor makes it this model itself.
	 */
	private IMessagable delegate;

	public MessageAreaModel() {
		delegate = this;
	}

	public MessageAreaModel(IMessagable delegate) {
		this.delegate = delegate;
	}

	protected IMessagable getDelegateFor() {
		return delegate;
	}

	public Message getMessage() {
		return message;
	}

	/**
	 * True for any message flagged neither error nor warning.
	 */
	public boolean hasInfoMessage() {
		return !message.isErrorMessage() && !message.isWarningMessage();
	}

	public boolean hasErrorMessage() {
		return message.isErrorMessage();
	}

	public boolean hasWarningMessage() {
		return message.isWarningMessage();
	}

	@Override
	public void setMessage(Message message) {
		// Null means clearing, so it becomes the empty message; setting a message equal to the
		// current one fires nothing.
		if (message == null)
			message = Message.EMPTY_MESSAGE;
		if (message != null && !message.equals(this.message)) {
			this.message = message;
			fireMessageUpdated();
		}
	}

	public void renderMessage(JComponent label) {
		message.renderMessage(label);
	}

	protected void fireMessageUpdated() {
		// Old and new values are both null, so PropertyChangeSupport never drops the event as
		// unchanged; listeners must read getMessage for the new value.
		support.firePropertyChange(new PropertyChangeEvent(delegate, "message", null, null));
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		this.support.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		if ("message".equals(propertyName))
			this.support.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		this.support.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		if ("message".equals(propertyName))
			this.support.removePropertyChangeListener(listener);
	}
}
