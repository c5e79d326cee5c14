/*
 * Checked exception for sync failures. It carries a server status code, which is -1 when no
 * constructor sets one, and status text, which stays empty unless given. It also supplies the
 * message shown to the user.
 */
package fad.syncml;

import fad.app.impl.dialog.Message;
import fad.app.impl.dialog.Message_supplier;

import java.net.UnknownHostException;

public class SyncException extends Exception implements Message_supplier {

	/**
	 * The status code returned by the server.
	 */
	private int status_code = -1;

	private String status_info = "";

	public SyncException(int statusCode) {
		super("The server returned the error code " + statusCode);
		this.status_code = statusCode;
	}

	public SyncException(String pMessage) {
		super(pMessage);
	}

	/**
	 * The second string is kept as status_info; getLocalizedMessage still returns the first.
	 */
	public SyncException(String pMessage, String pLocalizedMessage) {
		super(pMessage);
		status_info = pLocalizedMessage;
	}

	public SyncException(int statusCode, String msg) {
		super(msg);
		status_code = statusCode;
	}

	public SyncException(int statusCode, String msg, Throwable cause) {
		super(msg, cause);
		status_code = statusCode;
	}

	public SyncException(int statusCode, String msg, String pStatusInfo) {
		super(msg);
		status_code = statusCode;
		status_info = pStatusInfo;
	}

	public SyncException(int statusCode, String msg, String pStatusInfo, Throwable cause) {
		super(msg, cause);
		status_code = statusCode;
		status_info = pStatusInfo;
	}

	@Override
	public int hashCode() {
		// Equality and hash use only the status code, so exceptions with different messages but
		// equal codes are equal, and all those built without a code share -1.
		return Integer.hashCode(status_code);
	}

	@Override
	public boolean equals(Object pO) {
		if( !(pO instanceof SyncException) )
			return false;

		return ((SyncException) pO).status_code == status_code;
	}

	public SyncException(Throwable cause) {
		// cause must not be null, since its message is read in the super call.
		super(cause.getMessage(), cause);
	}

	public int getStatusCode() {
		return status_code;
	}

	public String getStatusInfo() {
		return status_info;
	}

	@Override
	public Message message() {
		// An unknown-host cause gets a fixed German text saying the server was not reached and
		// asking the user to check the connection; anything else shows getMessage().
		if (getCause() instanceof UnknownHostException)
			return new Message("Server nicht erreicht. Bitte überprüfen Sie die Internverbindung.");

		return new Message(getMessage());
	}
}
