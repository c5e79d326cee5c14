/*
 * Wraps one row of the SQL store as an XML:DB XMLResource. getContent, the DOM and SAX readers and
 * getLastModificationTime all go through getSQLContent, which reads the row's text and change time
 * on first use. setContent and the DOM and SAX setters change only the text held in memory;
 * SQLXMLCollection.storeResource writes it and then calls stored with the row's new change time.
 * The loaded flag keeps a later lazy read from overwriting text that was set in memory.
 */
package managed_data;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

/**
 * An XML document of the SQL store (a row of the table: its id, the XML text and the time of its
 * last change), seen through the XML:DB resource API. Its content is read from the table on first
 * use.
 */
public class SQLXMLResource implements XMLResource
{
	private final SQLXMLCollection collection;
	private final String id;
	private String content;
	private boolean loaded;
	private Date last_modification;

	SQLXMLResource(SQLXMLCollection collection, String id, String content, Date last_modification)
	{
		this.collection = collection;
		this.id = id;
		this.content = content;
		// Content given here, as getResource passes the row's text, counts as already read; null
		// means the row is read on first use.
		this.loaded = content != null;
		this.last_modification = last_modification;
	}

	/// the path of the row (collection path and id)
	public String path()
	{
		// For example, collection "/db/ima/Person" and id "p1.xml" give "/db/ima/Person/p1.xml",
		// the same key that storeResource and removeResource build.
		return collection.path() + "/" + id;
	}

	/// the XML text, read from the table if not read yet
	public String getSQLContent() throws XMLDBException
	{
		if ( !loaded )
		{
			SQLDB_persistent_store.Row row = collection.store().read_row(path());
			// With no row, content keeps its value (null for a new resource), yet loaded is still
			// set, so a missing row is looked up only once.
			if ( row != null )
			{
				content = row.xml;
				last_modification = row.last_change;
			}
			loaded = true;
		}
		return content;
	}

	public Date getLastModificationTime() throws XMLDBException
	{
		// Forces the lazy read, since the change time comes from the same row as the text.
		getSQLContent();
		return last_modification;
	}

	void stored(Date last_change)
	{
		// Marking loaded after a write stops a later getSQLContent from reading the row back over
		// the in-memory text.
		loaded = true;
		last_modification = last_change;
	}

	@Override
	public Collection getParentCollection()
	{
		return collection;
	}

	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public String getDocumentId()
	{
		return id;
	}

	@Override
	public String getResourceType()
	{
		return RESOURCE_TYPE;
	}

	@Override
	public Object getContent() throws XMLDBException
	{
		return getSQLContent();
	}

	@Override
	public void setContent(Object value)
	{
		content = value == null ? null : value.toString();
		// Setting loaded keeps getSQLContent from replacing this value with the row's older text
		// before it is stored.
		loaded = true;
	}

	@Override
	public Node getContentAsDOM() throws XMLDBException
	{
		String xml = getSQLContent();
		if ( xml == null )
			return null;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Returns the root element rather than the Document node.
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		}
		catch ( Exception e )
		{
			throw new XMLDBException(ErrorCodes.VENDOR_ERROR, e.getMessage(), e);
		}
	}

	@Override
	public void setContentAsDOM(Node node) throws XMLDBException
	{
		try
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Without a declaration, the stored text holds only the markup of the node.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(out));
			setContent(out.toString());
		}
		catch ( Exception e )
		{
			throw new XMLDBException(ErrorCodes.VENDOR_ERROR, e.getMessage(), e);
		}
	}

	@Override
	public void getContentAsSAX(ContentHandler handler) throws XMLDBException
	{
		String xml = getSQLContent();
		if ( xml == null )
			return;
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			// Features recorded by setSAXFeature are applied before parsing; a feature the parser
			// rejects makes setFeature throw, reported as VENDOR_ERROR.
			for ( java.util.Map.Entry<String, Boolean> feature : sax_features.entrySet() )
				reader.setFeature(feature.getKey(), feature.getValue());
			reader.setContentHandler(handler);
			reader.parse(new InputSource(new StringReader(xml)));
		}
		catch ( SAXException e )
		{
			throw new XMLDBException(ErrorCodes.VENDOR_ERROR, e.getMessage(), e);
		}
		catch ( Exception e )
		{
			throw new XMLDBException(ErrorCodes.VENDOR_ERROR, e.getMessage(), e);
		}
	}

	@Override
	public ContentHandler setContentAsSAX() throws XMLDBException
	{
		try
		{
			SAXTransformerFactory factory = (SAXTransformerFactory)TransformerFactory.newInstance();
			TransformerHandler handler = factory.newTransformerHandler();
			StringWriter out = new StringWriter();
			handler.setResult(new StreamResult(out));
			// The filter forwards events to the transformer handler, which serializes into out;
			// content is set only at endDocument, so the caller must send a complete document.
			return new XMLFilterImpl()
			{
				{
					setContentHandler(handler);
				}

				@Override
				public void endDocument() throws SAXException
				{
					super.endDocument();
					setContent(out.toString());
				}
			};
		}
		catch ( Exception e )
		{
			throw new XMLDBException(ErrorCodes.VENDOR_ERROR, e.getMessage(), e);
		}
	}

	private final java.util.Map<String, Boolean> sax_features = new java.util.HashMap<>();

	/// a feature of the SAX parser that getContentAsSAX uses
	@Override
	public void setSAXFeature(String feature, boolean value)
	{
		sax_features.put(feature, value);
	}

	@Override
	public boolean getSAXFeature(String feature)
	{
		// A feature that was never set reads as false.
		return Boolean.TRUE.equals(sax_features.get(feature));
	}
}
