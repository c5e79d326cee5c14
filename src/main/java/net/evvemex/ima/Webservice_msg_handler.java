/*
 * A message handler that sends to the same destination as the application's
 * calculationMessageHandler, over a non-secure connection. It also carries extra call state: an
 * anchor value, an exception recorded by the caller and a cancel flag.
 */
package net.evvemex.ima;

import fad.app.impl.Application;
import fad.messaging.IMA_msg_handler;

import java.io.IOException;

public class Webservice_msg_handler extends IMA_msg_handler {

	public Webservice_msg_handler (long anchor) {
		super ();
		String handler_name = "calculationMessageHandler";
		// The lookup result is cast without a check, so a missing object, or one of another type,
		// under that name fails here during construction.
		Object object = Application.getObject (handler_name);
		IMA_msg_handler calculationMessageHandler = ((IMA_msg_handler)object);
		String url = calculationMessageHandler.getDestinationURL ();
		this.setDestinationURL (url);
		this.setSecure(false);
		this.anchor = anchor;
	}

	@Override
	public void firePartialMessageReceived(String msg) {
		super.firePartialMessageReceived(msg);
	}

	private final long anchor;

	public long anchor () {
		return this.anchor;
	}

	private Throwable exception;

	public boolean exception_occurred () {
		return exception != null;
	}

	public void exception (Throwable exception) {
		this.exception = exception;
	}

	@Override
	public String toString() {
		return "Webservice_msg_handler{" +
				"anchor=" + anchor +
				", exception=" + exception +
				'}';
	}


	private boolean cancel = false;
	/**
	 * The flag is set before the disconnect starts, so canceled() reports true at once; an
	 * IOException in the background thread is rethrown there and never reaches the caller.
	 */
	public void cancel () throws IOException {
		this.cancel = true;
		// disconnect asynchronously so the caller is not blocked
		new Thread (() -> {
			try {
				transport ().disconnect ();
			} catch (IOException e) {
				throw new RuntimeException (e);
			}
		}).start ();
	}

	public boolean canceled () {return cancel;}


	public boolean is_connected () {
		return transport ().is_connected ();
	}
}
