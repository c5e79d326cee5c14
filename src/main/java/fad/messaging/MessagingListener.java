package fad.messaging;

import java.util.EventListener;

/**
 * Listener interface for receiving messages in the context of a message server.
 */
public interface MessagingListener extends EventListener
{

	/**
	 * This method gets called back by the messaging server when a partial
	 * message has been received.
	 */
	void partialMessageReceived(String msg);
}
