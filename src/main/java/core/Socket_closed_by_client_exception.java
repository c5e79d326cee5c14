package core;

import java.net.SocketException;

/**
 * A SocketException subtype, so existing SocketException handlers also catch it.
 */
public class Socket_closed_by_client_exception extends SocketException {

}
