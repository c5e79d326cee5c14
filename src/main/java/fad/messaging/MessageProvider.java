package fad.messaging;

import java.io.IOException;

/**
 * This interface allows creation of message objects.
 */
public interface MessageProvider
{

	/**
	 * Creates a valid message
	 * 
	 * @return a valid instance of the message. Returning null doesn't make any
	 *         sense
	 */
	MessageInterface toMessage() throws IOException;
}
