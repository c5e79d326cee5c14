/*
 * Moves bytes over a plain TCP socket. connect() splits the destination into host and port, opens
 * the socket and hands its two streams to the base class, where the put, get and getByte calls
 * then write and read them directly. disconnect() closes the socket, while reset() and cancel()
 * close only the streams. connect() must run before any read or write, since the streams are unset
 * until then.
 */
package fad.messaging.transport;

import fad.util.Assert;
import fad.util.InetUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class 
Socket_transport 
	extends Transport_base {

	private Socket socket;
	
	private String destination;
	
	public 
	Socket_transport() { }

	@Override
	public int 
	getByte() throws IOException {
		
		return getInputStream().read();
	}
	
	@Override
	public void
	reset() {
		
		InputStream inputStream = getInputStream();
		OutputStream outputStream = getOutputStream();
		
		// The streams are closed only while the socket is connected; the socket itself stays open.
		if (is_connected()) {
		
			try {

				if (inputStream != null) {
					inputStream.close();
				}
				
				if (outputStream != null) {
					outputStream.close();
				}
				
			} catch (IOException ioe) {
				
				Assert.debug(ioe);
			}
		}
	}
	
	@Override
	public void 
	disconnect() throws IOException {

		// Does nothing without a socket or when it never connected.
		if (this.socket != null && this.socket.isConnected()) {
			this.socket.close();
		}
	}
	
	/**
	 * Connects to a destination of the form host:port or scheme:host:port.
	 */
	@Override
	public void 
	connect() throws IOException {
		
		String[] parts = getDestination().split(":");
		
		if (parts.length > 1) {
		
			int port = Integer.valueOf(parts[parts.length - 1]);
	
			InetAddress address = null;
			
			String host = null;
			
			if (parts.length == 2) {
				
				host = parts[0];

			} else if (parts.length == 3) {
				
				host = parts[1]; 
			
			} else {
				
				throw new IOException("invalid endpoint " + getDestination());
			}
			
			// A literal IP address is turned into bytes so no name lookup is made.
			if (InetUtil.isValidIpAddress(host)) {
				
				address = InetAddress.getByAddress(InetUtil.convertIpAddress(host));
			}
			else {

				address = InetAddress.getByName(host);
			}
			
			// The constructor connects at once and blocks without a timeout.
			this.socket = new Socket(address, port);

			setOutputStream(this.socket.getOutputStream());
			setInputStream(this.socket.getInputStream());
		
		} else {
			
			throw new IOException("no port number specified");
		}
	}
	
	@Override
	public boolean
	is_connected() {
		
		if (this.socket != null) {
			
			return this.socket.isConnected();
		}
		
		return false;
	}
	
	@Override
	public void
	put(byte[] data) throws IOException {

		getOutputStream().write(data);
	}
	
	@Override
	public void
	put(byte data) throws IOException {
		
		getOutputStream().write(data);
	}
	
	@Override
	public void
	put(byte[] data, int offset, int length) throws IOException {
		
		getOutputStream().write(data, offset, length);
	}
	
	@Override
	public byte[]
	get(byte[] data, int offset, int length) throws IOException {
		
		InputStream fis = getInputStream();
		
		byte[] buffer = new byte[4096];
		
		int count = 0;
		int pos = 0;
		
		// Stops at end of stream or once pos reaches length. Bytes are copied into data
		// starting at offset.
		while (pos < length && (count = fis.read(buffer, 0, Math.min(buffer.length, length - pos))) != -1) {
			
			System.arraycopy(buffer, 0, data, offset + pos, count);
			
			pos += count;
		}
		return data;
	}
	
	@Override
	public boolean 
	isAvailable() throws IOException {
		
		// available() only counts bytes readable without blocking, so false does not mean the
		// stream has ended.
		return getInputStream().available() > 0;
	}

	@Override
	public void 
	flushOutput() throws IOException {
		
		getOutputStream().flush();
	}
	
    public void
    setDestination(String destination) {
    	this.destination = destination;
    }
    
    public String
    getDestination() {
    	return this.destination;
    }

	@Override
	public void cancel() {
		
		// Close failures are only passed to Assert.debug; the socket stays open.
		if (getInputStream() != null)
			try {
				getInputStream().close();
			} catch (IOException e) {
				Assert.debug("Input socket stream closed");
			}

		if (getOutputStream() != null) 
			try {
				getOutputStream().close();
			} catch (IOException e) {
				Assert.debug("Output socket stream closed");
			}
	}
}
