package fad.messaging;

/**
 * The basic interface which allows to communicate e.g. to a remote server with a
 * certain protocol.
 */
public interface CommunicationHandler {

	/**
	 * Sets the destination url. It's up to an implementation to decide, what type
	 * of url it can handle e.g. a filesystem handler cannot handle a http or telnet
	 * url
	 *
	 * @param destinationURL a http-, telnet- or any other url which point to the destination
	 *                       handler
	 */
	public void setDestinationURL(String destinationURL);

	/**
	 * The representation of the current destination of this handler. For filehandler
	 * the destination maybe a filepath like <i>file://D:/myfile.txt</i>
	 *
	 * @return destination url of this handler
	 */
	public String getDestinationURL();
}
