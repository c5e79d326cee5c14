/*
 * Adapts a W3C DOM node to the XML_node interface: wrap picks the wrapper class by DOM node type,
 * and navigation, XPath and copy results are wrapped again before they are returned. Setting text,
 * XPath evaluation, serialization and cloning run through Xml's thread-safe helpers, which are
 * given the underlying node. Checked exceptions from XPath and serialization are rethrown inside
 * RuntimeException, so no public method here declares them. Identity is that of the DOM node: two
 * separately created wrappers are equal when they wrap the same node.
 */
package ixrerix.jaxp;

import java.io.OutputStream;
import java.io.StringWriter;
import java.util.AbstractList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.exist.dom.persistent.NodeImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.XmlDocument;

public class JAXP_node implements XML_node
{
	protected final Node node;
	
	public JAXP_node(Node node) { this.node = node; }
	
	public Node underlying_impl() { return this.node; }

	
	public boolean isMutable()
	{
		// Nodes of eXist's persistent DOM (NodeImpl) report as immutable, and any other node
		// reports as mutable.
		return !(underlying_impl() instanceof NodeImpl);
	}
	
	/**
	 * Maps null to null, a Document to a JAXP_document, an Element to a JAXP_element, and any
	 * other node type (attribute, text, comment) to a plain JAXP_node; the casts in
	 * owner_document, getRootElement and xpath_elem depend on this mapping.
	 */
	public static JAXP_node wrap(Node node)
	{
		if (node == null)
			return null;
		else if (node instanceof Document)
			return new JAXP_document((Document)node);
		else if (node instanceof Element)
			return new JAXP_element((Element)node);
		else
			return new JAXP_node(node);
	}

	

	/**
	 * Compares node identity with DOM isSameNode, not structural equality; an XML_node from
	 * another implementation always compares false.
	 */
	public boolean isSame(XML_node n)
	{
		if (n instanceof JAXP_node)
		{
			Node jaxp_n = ((JAXP_node)n).underlying_impl();
			return jaxp_n.isSameNode(underlying_impl());
		}
		else
			return false;
	}
	
	public XmlDocument owner_document()
	{
		Node node = underlying_impl();
		
		// A Document is its own owner, and DOM's getOwnerDocument returns null for one, so it is
		// wrapped directly.
		if (node instanceof Document)
			return (XmlDocument)wrap(node);
		else
			return (XmlDocument)wrap(node.getOwnerDocument());
	}
	
	public XML_element getRootElement()
	{
		Node node = underlying_impl();
		
		// Resolves the Document the same way as owner_document; for a document with no root
		// element, wrap turns the null into a null result.
		Document owner_doc = (node instanceof Document) 
				? (Document)node : node.getOwnerDocument();
		
		return (XML_element)wrap(owner_doc.getDocumentElement());
	}

	public XML_node getNext()
	{ return wrap(underlying_impl().getNextSibling()); }

	public XML_node getPrevious()
	{ return wrap(underlying_impl().getPreviousSibling()); }

	
	public String text()
	{
		String text = underlying_impl().getTextContent();
		// Surrounding whitespace is trimmed; null content, which DOM returns for Document and
		// DocumentType nodes, passes through as null.
		return (text != null) ? text.trim() : text;
	}
	
	/**
	 * Per DOM, setTextContent on an element replaces all of its children with a single text node
	 * holding the given text.
	 */
	public void setText(String text)
	{ thread_safe_run(() -> underlying_impl().setTextContent(text)); }
	
	
	protected final void thread_safe_run(Runnable r)
	{ Xml.thread_safe_run(underlying_impl(), r); }
	
	
	public XML_node parent()
	{
		Node parent = underlying_impl().getParentNode();
		
		// Attributes have no parent node in the DOM; their owning
		// element stands in for it.
		if ((underlying_impl() instanceof Attr))
			parent = ((Attr)underlying_impl()).getOwnerElement();
		
		return wrap(parent);
	}
	
	/**
	 * A view, not a snapshot: size and each item are read from the map on every call, and each get
	 * builds a fresh wrapper, so repeated reads are equal but not identical objects. The returned
	 * list rejects changes.
	 */
	protected List<XML_node> adaptNamedNodeMap(final NamedNodeMap map)
	{
		return Collections.unmodifiableList(new AbstractList<XML_node>()
		{
			@Override public XML_node get(int index)
			{ return wrap(map.item(index)); }

			@Override public int size() { return map.getLength(); }
		} );
	}
	
	
	/**
	 * The same read-through view as adaptNamedNodeMap, over a NodeList.
	 */
	protected List<XML_node> adaptNodeList(final NodeList nl)
	{
		return Collections.unmodifiableList(new AbstractList<XML_node>()
		{
			@Override public XML_node get(int index)
			{ return wrap(nl.item(index)); }

			@Override public int size() { return nl.getLength(); }
		} );
	}
	
	public List<XML_node> xpath(final String xpath)
	{
		try
		{
			// Evaluation runs under thread_safe_call, but the returned list wraps its items
			// lazily, so those wraps happen later, when the caller reads the list. A result that
			// is not a NodeList yields null.
			return thread_safe_call(() ->
			{
				Object result = Xml.evalXPath(xpath, underlying_impl(),
						XPathConstants.NODESET);
				if (result instanceof NodeList)
					return adaptNodeList((NodeList)result);
				else
					return null;
			} );
		}
		catch (Exception e) { throw new RuntimeException(e); }
	}
	
	public boolean xpath_bool(final String xpath)
	{
		try
		{
			// BOOLEAN follows XPath's boolean() conversion, so a path selecting a non-empty node
			// set gives true.
			return thread_safe_call(() -> (Boolean)Xml.evalXPath(xpath,
					underlying_impl(), XPathConstants.BOOLEAN));
		}
		catch (Exception e) { throw new RuntimeException(e); }
	}
	
	public String xpath_text(String xpath)
	{
		try
		{
			// Only XPathExpressionException is wrapped here; the result is trimmed like text(),
			// and null is kept.
			String text = Xml.threadSafeEvalXPathAsString(xpath, node);
			return (text != null) ? text.trim() : text;
		}
		catch (XPathExpressionException e) { throw new RuntimeException(e); }
	}
	
	public Number xpath_num(String xpath)
	{
		try
		{ return Xml.threadSafeEvalXPathAsNumber(xpath, underlying_impl()); }
		catch (XPathExpressionException e) { throw new RuntimeException(e); }
	}
	
	public XML_element xpath_elem(String xpath)
	{
		try
		{
			return thread_safe_call(() ->
			{
				Object result = Xml.evalXPath(xpath, underlying_impl(),
						XPathConstants.NODE);
				// Only element results are returned: a path such as "@id" selects an attribute and
				// yields null, and xpath_node is the call that returns it.
				if (result instanceof Element)
					return (XML_element)wrap((Element)result);
				else
					return null;
			} );
		}
		catch (Exception e) { throw new RuntimeException(e); }
	}
	
	protected final <R> R thread_safe_call(Callable<R> callable)
			throws Exception
	{
		return Xml.thread_safe_call(underlying_impl(), callable);
	}
	
	public XML_node xpath_node(final String xpath)
	{
		try
		{
			return thread_safe_call(() ->
			{
				Object result = Xml.evalXPath(xpath, underlying_impl(),
						XPathConstants.NODE);
				// Any node type is wrapped, so "@id" gives an attribute wrapper whose parent() is
				// its owner element.
				if (result instanceof Node)
					return wrap((Node)result);
				else
					return null;
			} );
		}
		catch (Exception e) { throw new RuntimeException(e); }
	}
	

	public String getNamespaceUri() {return underlying_impl().getNamespaceURI(); }

	public String getNamespacePrefix() { return underlying_impl().getPrefix(); }
	
	public String getEncoding()
	{
		Node node = underlying_impl();
		// getXmlEncoding reports the encoding from the parsed XML declaration; it is null for
		// documents built in memory or parsed without one.
		return (node instanceof Document)
				? ((Document)node).getXmlEncoding()
				: node.getOwnerDocument().getXmlEncoding();
	}
	
	public String serialize(boolean indent, boolean xmlDecl, String encoding)
	{
		try
		{
			return thread_safe_call(() ->
			{
				StringWriter sw = new StringWriter();
				StreamResult sr = new StreamResult(sw);
				DOMSource source = new DOMSource(this.underlying_impl());
				Xml.serialize(source, sr, indent, encoding, xmlDecl);
				return sw.toString();
			} );
		}
		catch (Exception e) { throw new RuntimeException(e); }
	}
	
	
	/**
	 * Takes the encoding from getEncoding, so it may pass null; the buffer starts at 4096
	 * characters.
	 */
	public String serialize(boolean indent, boolean xml_decl)
	{
		try
		{
			return thread_safe_call(() ->
			{
				StringWriter sw = new StringWriter(4096);
				StreamResult sr = new StreamResult(sw);
				DOMSource source = new DOMSource(this.underlying_impl());
				Xml.serialize(source, sr, indent, getEncoding(), xml_decl);
				return sw.toString();
			} );
		}
		catch (Exception e) { throw new RuntimeException(e); }
	}
	
	public OutputStream serialize(OutputStream out, boolean indent,
			String encoding, boolean xmlDecl)
	{
		try
		{
			return thread_safe_call(() ->
			{
				// Output goes straight to the caller's stream, which is returned as given; this
				// method does not close it.
				StreamResult sr = new StreamResult(out);
				DOMSource source = new DOMSource(this.underlying_impl());
				Xml.serialize(source, sr, indent, encoding, xmlDecl);
				return out;
			} );
		}
		catch (Exception e) { throw new RuntimeException(e); }
	}
	
	@Override public String getName() { return this.underlying_impl().getNodeName(); }
	
	@Override public String getLocalName() { return this.underlying_impl().getLocalName(); }
	
	@Override public boolean isAttribute()
	{ return underlying_impl().getNodeType() == Node.ATTRIBUTE_NODE; }
	
	/**
	 * Only TEXT_NODE counts, so CDATA sections and comments report false.
	 */
	@Override public boolean isText()
	{ return underlying_impl().getNodeType() == Node.TEXT_NODE; }
	
	@Override public JAXP_node copy()
	{
		try
		{
			// cloneNode(true) copies the whole subtree; per DOM the clone has no parent but keeps
			// the same owner document, so it can be inserted back into that document.
			return thread_safe_call(() ->wrap(underlying_impl().cloneNode(true)));
		}
		catch (Exception e) { throw new RuntimeException(e); }
	}
	
	@Override public boolean equals(Object o)
	{
		// Matches isSame; hashCode comes from the wrapped node object, so wrappers of the same
		// node hash alike.
		return (o instanceof JAXP_node) ? isSame((JAXP_node)o) : false;
	}
	
	@Override public int hashCode() { return underlying_impl().hashCode(); }
}
