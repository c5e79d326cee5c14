/*
 * Models one IMA XML message: a "message" root element with a "header" and a "body" child. The
 * three-string constructor builds a new message, stamping client, version and action on the root
 * and putting a sysinfo block into the header. The other two constructors wrap XML that already
 * exists and add a header when it is missing. The append methods and setUsername fill the header
 * and body. toXml refreshes the header's messagecounter and deviceid just before serializing, so
 * setUsername should run first for the stored counter of that user to be found.
 */
package fad.messaging;

import fad.app.impl.Application;
import fad.messaging.sync.ISynchronizeManager;
import fad.swingXt.Memento;
import fad.util.Assert;
import fad.util.StringUtil;
import fad.xml.dom.Document;
import fad.xml.dom.Element;
import fad.xml.dom.Node;

import fusion.lang.Strings;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.time.ZonedDateTime;
import java.util.List;

import ixrerix.XML_writer;
import ixrerix.XmlDocument;

public class IMA_message extends Document implements MessageInterface
{
	/**
	 * Set only by init. The parsing constructors leave it null, so other methods reach the root
	 * through getRootElement().
	 */
	protected Element root = null;
	protected Element user =  null;
	/**
	 * Cached by toXml on its first call, so later calls overwrite the same element's value instead
	 * of appending another deviceid.
	 */
	protected Element deviceid = null;
	protected Element header = null;
	protected Element body = null;
	
	protected Element messageCounter = null; 
	
	/**
	 * Produces <message client=".." client-version=".."
	 * action=".."><header><sysinfo/></header><body/></message>, with the defaults for empty client
	 * and version applied in init.
	 */
	public IMA_message(String client, String client_version, String action)
	{
		super(new Element("message"));
		init(client, client_version, action);
	}
	  public IMA_message(XmlDocument doc)
	  {
	    super(doc);

	    // Left null when the wrapped document has no /message/body, so appendBodyElement needs
	    // that element to be present.
	    body = queryElement("/message/body");
	    header = queryElement("/message/header");

	    // A read-only document gets no header, so header may stay null. toXml and
	    // appendHeaderSysInfo check for that.
	    if (null == header && !isReadOnly())
	    {
	      try
	      {
	        // createHeader declares IOException, which this constructor does not, so the exception
	        // is rethrown unchecked.
	        header = (Element) getRootElement().appendChild(createHeader());
	      }
	      catch (IOException e)
	      {
	        // what should we do with an incomplete xml-structure?
	        // shall we break here?
	        throw new RuntimeException(e);
	      }
	    }
	  }
	
	public IMA_message(String xml_string)
		throws IOException
	{
		// Parse errors in xml_string surface as IOException. Unlike the XmlDocument constructor, a
		// missing header is added here without a read-only check.
		super(new StringReader(xml_string));
		body = queryElement("/message/body");
		header = queryElement("/message/header");
		
		if (null == header)
		{
			header = (Element) getRootElement().appendChild(createHeader());
		}
	}
	
	/*- methods --------------------------------------*/
	
	protected Element createHeader() throws IOException
	{
		// Parses the text from createHeaderXmlString into a separate document and returns its
		// root. A subclass can override that string to start with a richer header.
		return (new Document(new StringReader(createHeaderXmlString()))).getRootElement(); 
		
	}
	protected String createHeaderXmlString()
	{
		return "<header/>";
	}

	public Node getNode(String path)
	{
		try
		{
			// Any exception from the query is logged through Assert.debug, and null is returned,
			// so null also covers a failed query.
			return queryNode(path);
		}
		catch (Exception e)
		{
			Assert.debug(e);
		}

		return null;
	}

	public List<Node> getNodeList(String xpath)
	{
		try
		{
			return query(xpath);
		}
		catch (Exception e)
		{
			Assert.debug(e);
		}

		return null;
	}

	public Element getRootNode()
	{
		return getRootElement();
	}	
	
	/**
	 * Gets the message counter of the user in the message header.
	 * @return the stored counter value, or an empty string if none is known
	 */
	private String getMessageCounter() {
		
		// Reads the same path that IMA_msg_handler.setMessageCounter writes: the messagecounters
		// child, then the messagecounter child whose id is the user name, then its "value".
		final Memento memento = Application.getInstance().getMemento();
		if (memento != null) {
			
			final Memento counters = memento.getChild("messagecounters", true);
			final String username = getUsername();
			if (!StringUtil.isEmpty(username)) {
				
				final Memento counter = counters.getChildById("messagecounter", username, true);					
				return counter.getString("value");
			}
		}
		// Reached when there is no memento or the header has no user, so toXml then writes an
		// empty counter.
		return "";
		
	}
	
	public String getUsername()
	{
		return queryValue("/*/header/user");
	}
	
	/*- protected methods ---------------------------*/
	
	protected void init(String client, String client_version, String action)
	{
		// An empty client becomes "IMA-" plus the application vendor; for example, vendor "X"
		// gives "IMA-X". An empty version is taken from the application's version string.
		if( Strings.isEmpty( client))
			client = "IMA-" + Application.getInstance().getVendor();
		if( Strings.isEmpty( client_version))
			client_version = Application.app_advisor().getVersion().version_string();
        
		try
		{
			root = getRootElement();
			root.setAttributeValue("client",client);
			root.setAttributeValue("client-version",client_version);
			root.setAttributeValue("action",action);
			header = (Element)root.appendChild(new Element("header"));
            
            // If any step here throws, the catch only logs, so header or body can be left null for
            // the append methods.
            Element sysinfo_node = createSysInfo();
            header.appendChild(sysinfo_node);
            
			body = (Element)root.appendChild(new Element("body"));
		}
		catch(Exception ex)
		{
			Assert.debug(ex);
		}
	}
    
    private Element createSysInfo()
    {
        try
        {
            String xml = createSysInfoXML();
            // Parses the text built by createSysInfoXML. Any failure is logged and null is
            // returned.
            return (new Document(xml)).getRootElement();
        }
        catch (Exception ex)
        {
            Assert.debug(ex);
        }
        
        return null;
    }
    
    /**
     * Builds a standalone <sysinfo> document. It holds the OS name, architecture and version in
     * lower case, the host name, Java version, JVM total and free memory in bytes, screen size,
     * processor count, uptime, and a timestamp. It returns null when anything fails, such as the
     * host name lookup.
     */
    public static String createSysInfoXML()
    {
        try
        {
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            // Starts at 0x0 so that a headless runtime, where getScreenSize throws, still yields a
            // screenSize value.
            Dimension screenSize = new Dimension(0,0);
            try
            {
                screenSize = toolkit.getScreenSize();
            }
            catch (Throwable th)
            {
            }

            
            String osName = System.getProperty("os.name").toLowerCase();
            String osArch = System.getProperty("os.arch").toLowerCase();
            String osVersion = System.getProperty("os.version").toLowerCase();
            String hostname = InetAddress.getLocalHost().getHostName();
            
            String jvmVersion = System.getProperty("java.version");
            int numProcessors = Runtime.getRuntime().availableProcessors();
            long freeMem = Runtime.getRuntime().freeMemory();
            long totalMem = Runtime.getRuntime().totalMemory();
            
            StringWriter strw = new StringWriter();
            XML_writer xml = new XML_writer(strw);
            xml.writeStartDocument(false);
            xml.writeStartElement("sysinfo");
                xml.writeStartElement("osName");
                    xml.writeString(osName);
                xml.writeEndElement();
                xml.writeStartElement("osArch");
                    xml.writeString(osArch);
                xml.writeEndElement();
                xml.writeStartElement("osVersion");
                    xml.writeString(osVersion);
                xml.writeEndElement();
                xml.writeStartElement("hostname");
                    xml.writeString(hostname);
                xml.writeEndElement();
                xml.writeStartElement("java");
                    xml.writeString(jvmVersion);
                xml.writeEndElement();
                
                xml.writeStartElement("jvmTotalMem");
                    xml.writeString(String.valueOf(totalMem));
                xml.writeEndElement();
                xml.writeStartElement("jvmFreeMem");
                    xml.writeString(String.valueOf(freeMem));
                xml.writeEndElement();
                
                xml.writeStartElement("screenSize");
                    // Dimension.getWidth and getHeight return doubles, so a 1920 by 1080 screen is
                    // written as "1920.0x1080.0".
                    xml.writeString(screenSize.getWidth()+"x"+screenSize.getHeight());
                xml.writeEndElement();
                
                xml.writeStartElement("numProcessors");
                    xml.writeString(String.valueOf(numProcessors));
                xml.writeEndElement();
                
                xml.writeStartElement("uptime");
                    // Long division by 1000 drops the remainder, so 2500 becomes 2.
                    xml.writeString(Application.getInstance().uptime() / 1000L);
                xml.writeEndElement();
                
                xml.writeStartElement("timestamp");
                    // ISO-8601 text with offset and zone, from the system clock and default zone.
                    xml.writeString(ZonedDateTime.now().toString());
                xml.writeEndElement();
            xml.writeEndElement();
            
            return strw.toString();
        }
        catch (Exception ex)
        {
            Assert.debug("createSysInfoXML: " + ex.getMessage());
        }
        
        return null;
    }
	
	/*- attributes ----------------------------------*/
	
	public void setUsername(String username)
	{
		// Reuses the cached or existing user element, so repeated calls replace the name rather
		// than adding another user. The header must not be null.
		if( user == null)
			user = queryElement("/*/header/user");
		if( user == null)
			user = (Element)header.appendChild(new Element("user"));
		user.setValue(username);
	}
	

	
	public void setIdentifier(String identifier)
	{
		getRootElement().setAttributeValue("identifier",identifier);
	}
	
	public Element appendBodyElement(String name)
	{
		// Requires a body element. A wrapped document without /message/body leaves body null.
		return (Element)body.appendChild(new Element(name));
	}
	
	public Element appendHeaderElement(String name)
	{
		return (Element)header.appendChild(new Element(name));
	}	
	
    public Node appendHeaderSysInfo()
    {
        // Each call appends another sysinfo block. Messages built by the three-string constructor
        // already carry one from init.
        if (null == header)
        {
            return null;
        }
        
        Element sysinfo_node = createSysInfo();
        return header.appendChild(sysinfo_node);
    }
	
	public Element appendHeaderElement(Node node)
	{
		return (Element)header.appendChild(node);
	}
	
	public Element appendBodyElement(Node node)
	{
		return (Element)body.appendChild(node);
	}
	
	@Override
	public String toString()
	{
		return toXml();
	}
	
	@Override
	public String toXml() 
	{
		try
		{
			// Looks up an existing messagecounter first, so a parsed message keeps its one element
			// and only its value is replaced.
			if( messageCounter == null)
				messageCounter = queryElement("/*/header/messagecounter");
			if( messageCounter == null && header != null) 
			{
				messageCounter = (Element)header.appendChild(new Element("messagecounter"));
			}
			if( messageCounter != null)
				messageCounter.setValue(getMessageCounter());
			
			if( deviceid == null)
				deviceid = queryElement("/*/header/deviceid");
			if( deviceid == null && header != null) 
			{
				deviceid = (Element)header.appendChild(new Element("deviceid"));
			}
			// The device id comes from the static field on ISynchronizeManager at the moment of
			// serializing.
			if( deviceid != null)
				deviceid.setValue(ISynchronizeManager.deviceId);
		}
		catch(Exception ex)
		{
		
		}
		// Any failure while refreshing the header is swallowed, so serialization still happens
		// with whatever values are present.
		return super.toXml();
	}
}
