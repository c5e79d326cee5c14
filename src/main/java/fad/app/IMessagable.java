package fad.app;

import fad.app.impl.dialog.Message;

/**
 * Something that shows a message.
 */
public interface IMessagable {

	void setMessage(Message message);
}
