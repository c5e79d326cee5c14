package fad.messaging.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps the input and output stream of a Transport; the subclass sets them when it connects.
 */
public abstract class 
Transport_base 
	implements Transport {

	private volatile InputStream inputStream;

	private volatile OutputStream outputStream;

	protected 
	Transport_base() { }

	/**
	 * A character goes out as one byte, its low eight bits.
	 */
	@Override
	public void
	put(char lval) throws IOException {

		put((byte) lval);
	}

	@Override
	public InputStream 
	getInputStream() {

		return this.inputStream;
	}

	@Override
	public OutputStream 
	getOutputStream() {

		return this.outputStream;
	}

	protected void
	setInputStream(InputStream inputStream) {

		this.inputStream = inputStream;
	}

	protected void
	setOutputStream(OutputStream outputStream) {

		this.outputStream = outputStream;
	}
}
