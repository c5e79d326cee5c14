package fad.messaging;

import java.io.IOException;
import java.util.Map;

/**
 * Supplies communication services. This adds the methods <code>message</code>
 * and <code>message_in_bytes</code> to the {@link CommunicationHandler}.
 * These methods send a request to a server and return its response.
 */
public interface Messaging_handler extends CommunicationHandler
{
	/**
	 * Sends the given requested string to the server and gives you the servers
	 * response back.
	 *
	 * @param request string in your protocol which should be send to the
	 *                server
	 * @return the servers response as string
	 * @throws IOException
	 */
	String message(String request) throws IOException;

	/**
	 * Sends the given requested string to the server and gives you the servers
	 * response back.
	 *
	 * @param request string in your protocol which should be send to the
	 *                server
	 * @return the servers response given in as an byte array
	 * @throws IOException
	 */
	byte[] message_in_bytes(String request) throws IOException;

	String getContentType();

	/**
	 * Returns the properties of the handler which depend on concrete
	 * capabilities of implementations.
	 *
	 * @return the properties of the handler
	 */
	Map<String, String> getProperties();

	void connect() throws IOException;
}
