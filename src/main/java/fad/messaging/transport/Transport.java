package fad.messaging.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A Transport encapsulates the creation of connections to external message 
 * systems and transferrs data to endpoints. The internal state of a Transport
 * is set while connecting and data is transferred in outbound and inboud  
 * direction. Data may be flush to a message system and closes the transport
 * service.
 */
public interface 				
Transport {

    /**
     * Connect to some message system. 
     */
    public void 
    connect()
    	throws IOException;
    
    /**
     * Puts a single character into the stream buffer.
     * 
     * @param lval
     */
    public void
    put(char lval) 
    	throws IOException;
    
    /**
     * Puts a single byte into the stream buffer.
     * 
     * @param lval
     */
    public void
    put(byte lval) 
    	throws IOException;
    
    /**
     * Puts a number of bytes into the stream buffer. The call is the same as
     * {@link #put(byte[], int, int) put(lval, 0, lval.length)}. 
     * 
     * @param lval array of bytes to write.
     */
    public void
    put(byte[] lval) 
    	throws IOException;
    
    /**
     * Puts a number of bytes into the stream buffer. The write operation
     * has the specified start offset and a number of bytes to write.
     * 
     * @param lval array of bytes to write.
     * @param off start offset.
     * @param len number of bytes to write.
     */
    public void
    put(byte[] lval, int off, int len) 
    	throws IOException;     
    
    /**
     * Returns the amount of bytes requested by the parameter {@code len}.
     * If {@code len} specifies the amount of bytes which is greater than
     * the maximum amount of available bytes, then all bytes are read.
     * 
     * @param data array to put the bytes into.
     * @param offset offset to start the insertion in {@code data}.
     * @param length number of bytes to read. 
     * @return the fetched bytes.
     *   
     * @throws IOException
     */
    public byte[] 
    get(byte[] data, int offset, int length) 
        throws IOException;
    
    /**
     * Flushes the pending output.
     */
    public void
    flushOutput()
    	throws IOException;
    
    /**
     * Fetches a single byte. If bytes are available, then a next available
     * byte ist fetched. If no characters are available, then the method blocks
     * until the next character is available.
     * 
     * @return the next character.
     * @throws IOException
     * @see #isAvailable()
     */
    public int 
    getByte()
    	throws IOException;
    
    /**
     * Indicates if some bytes are available.
     *  
     * @return true, if some characters are available, otherwise false.
     * @throws IOException
     */
    public boolean
    isAvailable() 
    	throws IOException;
    
    /**
     * Resets the internal state.
     */
    public void 
    reset();    
        
    /**
     * Indicates, if the transport is connected.
     * @return true, if the transport is connected, otherwise false.
     */
    public boolean
    is_connected();
    
    /**
     * Disconnects from a message system. The transport should not buffer
     * messages any longer.
     */
    public void  
    disconnect()
    	throws IOException;
     
    /**
     * May be null until a connection has set it. The shown implementations check for null before
     * using it.
     */
    public InputStream getInputStream();

    public OutputStream getOutputStream();    
    
    /**
     * In the socket implementation this closes both streams without closing the socket and only
     * logs close errors.
     */
    public void
    cancel();
}
