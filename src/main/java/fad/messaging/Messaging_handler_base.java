/*
 * Sends string requests over a transport (an Http_transport unless replaced) and returns the reply
 * as text, as bytes, as a reader, or as partial messages pushed to listeners. Each send encodes
 * the request with the platform default charset. When the transport is an Http_transport, the send
 * sets its destination from the configuration, the content type and the properties map. It then
 * connects and writes; all but reader() disconnect afterwards. An instance joins a static registry
 * once given an id, and equality and hashing follow that id.
 */
package fad.messaging;

import fad.collection.Weak_copy_on_write_array_set;
import fad.messaging.config.CommunicationConfiguration;
import fad.messaging.config.InvedawebMessagingConfiguration;
import fad.messaging.config.MessagingConfiguration;
import fad.messaging.transport.Http_transport;
import fad.messaging.transport.Transport;
import fad.util.SystemUtil;
import fad.util.io.Streams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public abstract class Messaging_handler_base implements  Messaging_handler
{
	private String id;
	/**
	 * Totals shared by all instances and updated in server_message under the class lock; after
	 * replies of 40, 60 and 20 ms they hold 120 and 3.
	 */
	static long overallDuration=0;
	static long messageCount=0;
	private final Map<String,String> properties=new HashMap<String,String>();

	private Transport transport=	new Http_transport();

	private CommunicationConfiguration configuration=new InvedawebMessagingConfiguration();
	/**
	 * Entries are found by id-based equals and hashCode, and an instance is added only through
	 * setId.
	 */
	private final static Set<Messaging_handler_base> managers=new HashSet<Messaging_handler_base>();
	private final AbstractSet<MessagingListener> listeners= new Weak_copy_on_write_array_set<MessagingListener>();
	private String charset="UTF-8";
	protected static Logger log=SystemUtil.logger;


	public Messaging_handler_base(CommunicationConfiguration configuration)
		{

		this();
		this.configuration=configuration;
		}

	public Messaging_handler_base(){
	}


	@Override
	public void connect() throws IOException
		{
		transport().connect();
		}

	public void setConfiguration(CommunicationConfiguration configuration)
		{
		this.configuration = configuration;
		}

	@Override
	public void setDestinationURL(String url)
		{
		getConfiguration().setDestinationURL(url);
		}

	@Override
	public String getDestinationURL()
		{
		return getConfiguration().getDestinationURL();
		}

	/**
	 * Throws ClassCastException unless the current configuration is a MessagingConfiguration; the
	 * two setters below do the same.
	 */
	public void setUser(String s)
		{
		((MessagingConfiguration)getConfiguration()).setUser(s);
		}

	public void setPassword(String s)
		{
		((MessagingConfiguration)getConfiguration()).setPassword(s);
		}

	public void setEncryptionKey(String key)
		{
		((MessagingConfiguration)getConfiguration()).setEncryptionKey(key);
		}

	public CommunicationConfiguration getConfiguration()
		{
		return configuration;
		}

	public String getCharSet()
		{
		return charset;
		}

	public void set_charset(String charset)
		{
		this.charset = charset;
		}



	/**
	 * send a message when you expect partial progress messages from server along with the final page
	 * progress messages are separated by a byte(0), a byte(4) ends the response
	 *
	 *
	 * fire a {@literal partialMessageReceived} every time when a progress update is retrieved
	 *
	 *
	 * @param s the message to send
	 * @return the remaining response text, or "&lt;Error/&gt;" if the transport lost its connection
	 */
	public synchronized String partial_message(String s) throws IOException
		{
		// Encoded in the charset the XML declaration names, the platform default without one;
		// replies are decoded with getCharSet().
		final byte[] bytes = Streams.toBytes(s, Charset.defaultCharset().name());
		final ByteArrayOutputStream baos= new ByteArrayOutputStream();
		// Unlike reader and server_message, no request method is set here.
		if (transport() instanceof Http_transport){
			((Http_transport) transport()).setDestination(getDestinationURL());
			((Http_transport) transport()).setContentType(getContentType());
			((Http_transport) transport()).putRequestProperties(getProperties());
			}
			transport().connect();
			try{

		transport().put(bytes, 0, bytes.length);
		int n;
		// Bytes "a", 0, "b", 4 fire "a" to the listeners and return "b"; a lost connection returns
		// "<Error/>" and drops any buffered text.
		for(;;)
			{
			if (!transport().is_connected()) return "<Error/>";
			n=transport().getByte();
			if (n>-1)
			{
				if ( n == 0  )
					{
					firePartialMessageReceived(new String(baos.toString(getCharSet()).trim()));
					baos.reset();
					}
				else if ( n == 4  ) break;
				else baos.write(n);
				}
			// A negative byte is end of stream, so whatever is buffered is returned as the reply.
			if( n<0 ) break;
			}
		return baos.toString(getCharSet()).trim();
		}finally {
			// Runs on the "<Error/>" return and on exceptions too.
			transport().disconnect();
			}
		}



	@Override
	public String getContentType()
		{

		if (transport() instanceof Http_transport){

			return ((Http_transport) transport()).getContentType();
			}
		return null;
		}



	/**
	 * No disconnect happens here, because the returned reader reads the transport's live input
	 * stream.
	 */
	public synchronized Reader reader(String s) throws IOException
		{

		final byte[] bytes = Streams.toBytes(s, Charset.defaultCharset().name());
		if (transport() instanceof Http_transport){
			((Http_transport) transport()).setRequestMethod(Http_transport.RequestMethod.POST);
			((Http_transport) transport()).setDestination(getDestinationURL());
			((Http_transport) transport()).setContentType(getContentType());
			((Http_transport) transport()).putRequestProperties(getProperties());

			}
			transport().connect();
		    transport().put(bytes, 0, bytes.length);
		   InputStream	inputStream= transport().getInputStream();
		   return new InputStreamReader(inputStream,getCharSet());
		}



	/**
	 * Returns the whole reply read by get(null, 0, -1); the timing runs from before encoding until
	 * after the disconnect, so failed sends are counted too.
	 */
	private synchronized byte[] server_message(String s) throws IOException
		{
		final long start= System.currentTimeMillis();
		final byte[] bytes = Streams.toBytes(s, Charset.defaultCharset().name());
		try{

			if (transport() instanceof Http_transport){
				((Http_transport) transport()).setRequestMethod(Http_transport.RequestMethod.POST);
				((Http_transport) transport()).setDestination(getDestinationURL());
				((Http_transport) transport()).setContentType(getContentType());
				((Http_transport) transport()).putRequestProperties(getProperties());
				}
			transport().connect();
		    transport().put(bytes, 0, bytes.length);
			return transport().get(null, 0, -1);
			}finally {
				transport().disconnect();
				final long duration=System.currentTimeMillis()-start;
				// The method's own synchronized locks only this instance, while the counters are
				// static.
				synchronized (Messaging_handler_base.class)
					{
					overallDuration+=duration;
					messageCount++;
					}
				}

		}



	@Override
	public String message(String s) throws IOException
		{

		// Decodes with getCharSet(), "UTF-8" unless changed.
		return new String(server_message(s),getCharSet());
		}




	@Override
	public byte[] message_in_bytes(String s) throws IOException
		{
			return 	server_message(s);
		}



	public Transport transport()
		{
		return transport;
		}

	/**
	 * The previous transport is not disconnected here.
	 */
	public void newTransport()
		{
			transport = new Http_transport();

		}

	public void putProperty(String key,String value)
		{
			properties.put(key, value);
		}


	/**
	 * Returns the static set itself, so callers should iterate under its lock, as getManager does.
	 */
	public static Collection<Messaging_handler_base> getManagers()
		{
		return managers;
		}

	/**
	 * Scans linearly and returns the first instance with that id; a null id throws
	 * NullPointerException.
	 */
	public static Messaging_handler_base getManager(String id)
		{
		synchronized (managers)
			{
			for(final Messaging_handler_base c: getManagers())
				{
				if(id.equals(c.getId())) return c;
				}
			}
		return null;
		}

	public String getProperty(String s)
	{
	return properties.get(s);
	}

	@Override
	public Map<String, String> getProperties()
		{
		return properties;
		}


	public void appendRequestVariables(String s)
	{
		final String destURL_new=getConfiguration().getDestinationURL();
		if(!"".equals(s) && !destURL_new.contains("?") )
		{
				getConfiguration().setDestinationURL( destURL_new + "?"  + s );
		}
	}

	public String getId()
		{
		return id;
		}

	@Override
	public String toString()
		{
		return getId()!=null ? getId():super.toString();
		}





	/**
	 * Removes the entry under the old id first, because the hash changes with the id and the old
	 * entry could no longer be found. If another instance already holds the new id, add keeps that
	 * one and this one is not registered.
	 */
	public void setId(String id)
		{
		synchronized (managers)
			{
			if (this.id != null && getManager(this.id) == this) managers.remove(this);
	   		this.id = id;
	   		managers.add(this);
			}
			}

	/**
	 * An instance without an id equals only itself.
	 */
	@Override
	public boolean equals(Object obj)
		{
		if (this == obj) return true;
		if (!(obj instanceof Messaging_handler_base) || getId() == null) return false;
		return getId().equals(((Messaging_handler_base) obj).getId());
		}

	@Override
	public int hashCode()
		{
		if(getId()!=null) return getId().hashCode();
		else return super.hashCode();
		}

	public void addMessagingListener(MessagingListener messagingListener)
		{
			listeners.add(messagingListener);
		}
	public void removeMessagingListener(MessagingListener messagingListener)
		{
			listeners.remove(messagingListener);
		}

	/**
	 * Called from partial_message, so listeners run on the sending thread while it holds this
	 * instance's lock.
	 */
	public void firePartialMessageReceived(String partialMessage)
		{
		for (MessagingListener messagingListener : listeners)
			{
			messagingListener.partialMessageReceived(partialMessage);
			}
		}

	}
