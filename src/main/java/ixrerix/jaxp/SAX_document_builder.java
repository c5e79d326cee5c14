/*
 * Turns SAX events into a W3C DOM document. startDocument creates the document and puts it at the
 * bottom of a stack of open nodes. startElement appends each new element to the top of that stack
 * and pushes it, and endElement pops it. Prefix mappings reported before an element are queued and
 * written onto that element as xmlns attributes.
 */
package ixrerix.jaxp;

import java.util.ArrayDeque;
import java.util.Deque;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ixrerix.Xml;

/**
 * A SAX content handler that builds a W3C document from the events it receives, namespaces
 * included; getDocument() hands it out once the events are through.
 */
public class SAX_document_builder extends DefaultHandler
{
	private Document document;
	private final Deque<Node> open = new ArrayDeque<>();
	/**
	 * Prefix/URI pairs from startPrefixMapping that wait for the next startElement, which writes
	 * them onto its element and clears the list.
	 */
	private java.util.List<String[]> ns_decls = new java.util.ArrayList<>();

	public Document getDocument() { return document; }

	@Override public void startDocument() throws SAXException
	{
		document = Xml.create_w3c_document();
		open.clear();
		open.push(document);
	}

	/** The xml namespace is bound by definition and never declared (eXist reports it as the default one
	 *  of documents stored as DOM). */
	@Override public void startPrefixMapping(String prefix, String uri)
	{ if (!javax.xml.XMLConstants.XML_NS_URI.equals(uri)) ns_decls.add(new String[] { prefix, uri }); }

	@Override public void startElement(String uri, String local_name, String qname, Attributes atts)
			throws SAXException
	{
		// Lets the handler build a document even when no startDocument event comes first.
		if (document == null)
			startDocument();
		// Prefers the qualified name, so a prefix such as p in p:item is kept; falls back to the
		// local name when the parser reports no qualified name.
		String name = (qname != null && !qname.isEmpty()) ? qname : local_name;
		// An empty namespace URI means no namespace, which DOM expresses as null.
		Element e = document.createElementNS(uri == null || uri.isEmpty() ? null : uri, name);
		for (String[] ns : ns_decls)
			e.setAttributeNS("http://www.w3.org/2000/xmlns/",
					ns[0].isEmpty() ? "xmlns" : "xmlns:" + ns[0], ns[1]);
		ns_decls.clear();
		for (int i = 0; i < atts.getLength(); i++)
		{
			String a_uri = atts.getURI(i);
			String a_name = atts.getQName(i);
			if (a_name == null || a_name.isEmpty())
				a_name = atts.getLocalName(i);
			// Declarations that arrive as attributes also go into the xmlns namespace, as DOM
			// requires for them.
			if (a_name.equals("xmlns") || a_name.startsWith("xmlns:"))
				e.setAttributeNS("http://www.w3.org/2000/xmlns/", a_name, atts.getValue(i));
			else
				e.setAttributeNS(a_uri == null || a_uri.isEmpty() ? null : a_uri, a_name, atts.getValue(i));
		}
		open.peek().appendChild(e);
		open.push(e);
	}

	@Override public void endElement(String uri, String local_name, String qname) { open.pop(); }

	@Override public void characters(char[] ch, int start, int length)
	{
		Node parent = open.peek();
		// Character data at document level, such as whitespace around the root, is dropped, since
		// a document node can't hold text.
		if (parent != null && parent != document)
			parent.appendChild(document.createTextNode(new String(ch, start, length)));
	}

	@Override public void processingInstruction(String target, String data)
	{
		if (document != null)
			open.peek().appendChild(document.createProcessingInstruction(target, data));
	}
}
