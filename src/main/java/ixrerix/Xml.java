/*
 * Gathers the program's XML plumbing in static methods: loading and creating documents through one
 * of two factories chosen by DocumentType, building W3C documents and SAX readers, evaluating
 * XPath with Saxon on W3C or Saxon nodes, building positional paths to nodes, and serializing.
 * Each thread gets its own DocumentBuilder and XPath evaluator, while DOM trees that several
 * threads touch are guarded by locking their owner document. standardEncoding is a shared,
 * writable default used for serializing and for charset lookups.
 */
package ixrerix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyDocumentImpl;
import net.sf.saxon.xpath.XPathFactoryImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import ixrerix.jaxp.JAXP_factory;
import ixrerix.saxon.Tiny_document;
import ixrerix.saxon.Tiny_xml_factory;

/**
 * Entry to the XML layer: parses and creates documents as JAXP (W3C DOM) trees, which can be
 * changed, or as Saxon tiny trees, which are read-only and fast to query and transform; evaluates
 * XPath (Saxon's, on both trees) and serializes.
 */
public final class Xml
{
	public enum DocumentType { JAXP_TREE, TINY_TREE }

	/** The encoding the program writes its XML files in (set at start by SystemUtil). */
	public static String standardEncoding = "UTF-8";

	/**
	 * Both factories are made once and shared by every caller of factory and create.
	 */
	private static final JAXP_factory jaxp_factory = new JAXP_factory();
	private static final Tiny_xml_factory tiny_factory = new Tiny_xml_factory();

	/**
	 * Any value other than TINY_TREE, null included, selects the JAXP factory.
	 */
	public static XmlFactory factory(DocumentType type)
	{ return type == DocumentType.TINY_TREE ? tiny_factory : jaxp_factory; }

	/**
	 * A DocumentBuilder must not be used by two threads at once, so each thread builds its own
	 * namespace-aware one on first use; a configuration failure surfaces from get() as
	 * IllegalStateException.
	 */
	private static final ThreadLocal<DocumentBuilder> document_builder = ThreadLocal.withInitial(() ->
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			// errors reach the caller as exceptions, not as text on the console
			builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler()
			{
				// Recoverable parse errors are rethrown so parsing stops; DefaultHandler already
				// throws fatal errors and ignores warnings.
				@Override public void error(org.xml.sax.SAXParseException e) throws SAXException { throw e; }
			} );
			return builder;
		}
		catch (ParserConfigurationException e) { throw new IllegalStateException(e); }
	} );

	/**
	 * Each thread gets its own Saxon XPath, bound to the same global configuration the tiny-tree
	 * factory and the serializer use.
	 */
	private static final ThreadLocal<XPath> xpath_evaluator = ThreadLocal.withInitial(
			() -> new XPathFactoryImpl(Tiny_xml_factory.getGlobalConfiguration()).newXPath());

	private Xml() {}

	public static String standardEncoding() { return standardEncoding; }

	/**
	 * Charset.forName throws for an unknown name, so an invalid standardEncoding only shows up
	 * here or when writing.
	 */
	public static Charset standardEncodingCharset() { return Charset.forName(standardEncoding); }

	// ---------------------------------------------------------------- input sources

	public static InputSource xml_input_source(String xml) { return new InputSource(new StringReader(xml)); }

	public static InputSource xml_input_source(Reader reader) { return new InputSource(reader); }

	public static InputSource xml_input_source(InputStream in) { return new InputSource(in); }

	/**
	 * The system id gives the parser a base against which relative references in the document
	 * resolve.
	 */
	public static InputSource xml_input_source(InputStream in, String system_id)
	{
		InputSource source = new InputSource(in);
		source.setSystemId(system_id);
		return source;
	}

	/**
	 * The opened stream is not closed here; whoever parses the source owns it, unlike load(File),
	 * which closes its own stream.
	 */
	public static InputSource xml_input_source(File file) throws IOException
	{ return xml_input_source(new FileInputStream(file), file.toURI().toASCIIString()); }

	public static InputSource xml_input_source(URL url) throws IOException
	{ return xml_input_source(url.openStream(), url.toExternalForm()); }

	/** A reader that decodes the stream in the encoding its XML declaration names. */
	public static Reader to_char_reader(InputStream in)
	{
		// The stream is wrapped first so its encoding is known before the reader is built on top
		// of it.
		Xml_input_stream xis = new Xml_input_stream(in);
		return new InputStreamReader(xis, xis.encoding());
	}

	// ---------------------------------------------------------------- parse and create

	public static XmlDocument load(InputSource source, DocumentType type) throws IOException
	{
		XmlDocument doc = factory(type).createDocument(source);
		// Only sources with a system id pass it on, so documents parsed from strings, readers or
		// bare streams keep none.
		if (source.getSystemId() != null)
			doc.systemId(source.getSystemId());
		return doc;
	}

	public static XmlDocument load(String xml, DocumentType type) throws IOException
	{ return load(xml_input_source(xml), type); }

	public static XmlDocument load(Reader reader, DocumentType type) throws IOException
	{ return load(xml_input_source(reader), type); }

	public static XmlDocument load(InputStream in, DocumentType type) throws IOException
	{ return load(xml_input_source(in), type); }

	public static XmlDocument load(File file, DocumentType type) throws IOException
	{
		// Try-with-resources closes the file even when parsing fails.
		try (InputStream in = new FileInputStream(file))
		{ return load(xml_input_source(in, file.toURI().toASCIIString()), type); }
	}

	public static XmlDocument load(URL url, DocumentType type) throws IOException
	{
		try (InputStream in = url.openStream())
		{ return load(xml_input_source(in, url.toExternalForm()), type); }
	}

	/** Parses XML text into a JAXP tree. */
	public static XmlDocument createDocument(String xml) throws IOException
	{ return load(xml, DocumentType.JAXP_TREE); }

	public static XmlDocument createDocument(Reader reader) throws IOException
	{ return load(reader, DocumentType.JAXP_TREE); }

	/** An empty document of that tree (see the factories). */
	public static XmlDocument createDocument(DocumentType type) { return factory(type).createDocument(); }

	/** A document holding only an empty root element of that name. */
	public static XmlDocument create(String root_name, DocumentType type)
	{
		if (type == DocumentType.TINY_TREE)
		{
			// A tiny tree can't be changed once built, so the root is made by parsing a
			// one-element text: "order" becomes "<order/>". A name that doesn't parse turns into
			// IllegalArgumentException.
			try { return load("<" + root_name + "/>", type); }
			catch (IOException e) { throw new IllegalArgumentException(root_name, e); }
		}
		// The JAXP tree can be changed, so the root element is appended to an empty document
		// instead.
		XmlDocument doc = jaxp_factory.createDocument();
		doc.append_element(root_name);
		return doc;
	}

	public static Document create_w3c_document()
	{ return document_builder.get().newDocument(); }

	/** Parses into a W3C document; a malformed input is reported as IOException. */
	public static Document create_w3c_document(InputSource source) throws IOException
	{
		// Every SAXException, including those rethrown by the error handler, becomes an
		// IOException with the same message.
		try { return document_builder.get().parse(source); }
		catch (SAXException e) { throw new IOException(e.getMessage(), e); }
	}

	/** A namespace-aware SAX reader. */
	public static XMLReader create_xml_reader()
	{
		try
		{
			// A new factory and parser on each call, so no reader is shared between callers.
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			return spf.newSAXParser().getXMLReader();
		}
		catch (ParserConfigurationException | SAXException e) { throw new IllegalStateException(e); }
	}

	public static XMLReader createXmlReader() { return create_xml_reader(); }

	// ---------------------------------------------------------------- XPath

	/**
	 * Evaluates with Saxon's XPath on a W3C node or a Saxon node; the prefixes in scope of the
	 * context node may be used. Node sets come back as NodeList for a W3C node, else as List.
	 */
	public static Object evalXPath(String xpath, Object context, QName return_type)
			throws XPathExpressionException
	{ return evalXPath(xpath, context, return_type, null); }

	/** As above, the prefixes of the map (prefix to URI) added. */
	public static Object evalXPath(String xpath, Object context, QName return_type,
			Map<String, String> namespaces) throws XPathExpressionException
	{
		// The per-thread evaluator gets a fresh namespace context on each call, since the prefixes
		// depend on the context node and the extra map.
		XPath evaluator = xpath_evaluator.get();
		evaluator.setNamespaceContext(new Node_namespace_context(context, namespaces));
		return evaluator.evaluate(xpath, context, return_type);
	}

	public static Number evalXPathAsNumber(String xpath, Node node) throws XPathExpressionException
	{ return (Number)evalXPath(xpath, node, XPathConstants.NUMBER); }

	public static String evalXPathAsString(String xpath, Node node) throws XPathExpressionException
	{ return (String)evalXPath(xpath, node, XPathConstants.STRING); }

	public static Number threadSafeEvalXPathAsNumber(String xpath, Node node) throws XPathExpressionException
	{
		// The whole document is locked, not just the node, for the length of the evaluation.
		synchronized (lock_of(node)) { return evalXPathAsNumber(xpath, node); }
	}

	public static String threadSafeEvalXPathAsString(String xpath, Node node) throws XPathExpressionException
	{
		synchronized (lock_of(node)) { return evalXPathAsString(xpath, node); }
	}

	/** The nodes of an XPath result (NodeList, collection or single node) as a list. */
	public static List<Object> result_nodes(Object result)
	{
		// null gives an immutable empty list; every other result gives a new list, e.g. a NodeList
		// of 3 nodes gives 3 entries and a Number gives one.
		if (result == null)
			return Collections.emptyList();
		List<Object> nodes = new ArrayList<>();
		if (result instanceof NodeList nl)
		{
			for (int i = 0; i < nl.getLength(); i++)
				nodes.add(nl.item(i));
		}
		else if (result instanceof Collection<?> c)
			nodes.addAll(c);
		else
			nodes.add(result);
		return nodes;
	}

	private static final class Node_namespace_context implements NamespaceContext
	{
		private final Object context;
		private final Map<String, String> namespaces;

		Node_namespace_context(Object context, Map<String, String> namespaces)
		{
			this.context = context;
			this.namespaces = namespaces;
		}

		@Override public String getNamespaceURI(String prefix)
		{
			// The caller's map comes first, so it can even rebind "xml"; then the xml prefix, the
			// empty prefix, and last the context's scope.
			if (namespaces != null && namespaces.containsKey(prefix))
				return namespaces.get(prefix);
			if (XMLConstants.XML_NS_PREFIX.equals(prefix))
				return XMLConstants.XML_NS_URI;
			// unprefixed names in XPath are in no namespace
			if (prefix.isEmpty())
				return XMLConstants.NULL_NS_URI;
			String uri = null;
			if (context instanceof Node n)
			{
				// An attribute resolves prefixes on its owner element, a document on its root
				// element, any other node on itself.
				Node e = n.getNodeType() == Node.ATTRIBUTE_NODE ? ((org.w3c.dom.Attr)n).getOwnerElement()
						: n.getNodeType() == Node.DOCUMENT_NODE ? ((Document)n).getDocumentElement() : n;
				uri = e != null ? e.lookupNamespaceURI(prefix) : null;
			}
			else if (context instanceof NodeInfo ni)
			{
				// For Saxon nodes: a document uses its first child element, an element itself, and
				// any other node kind its parent.
				NodeInfo e = ni.getNodeKind() == net.sf.saxon.type.Type.DOCUMENT ? first_element(ni)
						: ni.getNodeKind() == net.sf.saxon.type.Type.ELEMENT ? ni : ni.getParent();
				uri = e != null ? new InscopeNamespaceResolver(e).getURIForPrefix(prefix, false) : null;
			}
			// An unbound prefix maps to the empty namespace URI rather than to null.
			return uri != null ? uri : XMLConstants.NULL_NS_URI;
		}

		private static NodeInfo first_element(NodeInfo doc)
		{
			return doc.iterateAxis(net.sf.saxon.om.AxisInfo.CHILD,
					net.sf.saxon.pattern.NodeKindTest.ELEMENT).next();
		}

		/**
		 * Reverse lookup from URI to prefix is not supported: no prefix is found for any URI.
		 */
		@Override public String getPrefix(String uri) { return null; }

		@Override public Iterator<String> getPrefixes(String uri) { return Collections.emptyIterator(); }
	}

	/** A path of positional steps, /a[1]/b[2]; with use_id it starts at the nearest element with an id. */
	public static String unique_xpath(XML_node node, boolean use_id)
	{
		StringBuilder path = new StringBuilder();
		XML_node n = node;
		while (n != null && !(n instanceof XmlDocument))
		{
			if (use_id && n instanceof XML_element e)
			{
				String id = e.attr_val("id");
				if (id != null && !id.isEmpty())
					return "//*[@id='" + id + "']" + path;
			}
			String step;
			if (n.isAttribute())
				step = "/@" + n.getName();
			else
			{
				// Counts earlier siblings of the same name, skipping attributes and text: in
				// <a><b/><c/><b/></a> the last b gets position 2.
				int position = 1;
				for (XML_node s = n.getPrevious(); s != null; s = s.getPrevious())
					if (!s.isAttribute() && !s.isText() && n.getName().equals(s.getName()))
						position++;
				step = "/" + n.getName() + "[" + position + "]";
			}
			// Steps are put in front because the walk goes upward, so the finished path reads from
			// the root down.
			path.insert(0, step);
			XML_node parent = n.parent();
			// the root element's parent is the document
			if (parent == null || parent instanceof XmlDocument)
				break;
			n = parent;
		}
		// A document (or null) yields no steps and is given as "/".
		return path.length() == 0 ? "/" : path.toString();
	}

	public static String unique_xpath(XML_node node) { return unique_xpath(node, false); }

	// ---------------------------------------------------------------- serialize

	public static void serialize(DOMSource source, StreamResult result, boolean indent,
			String encoding, boolean xml_decl)
	{
		try
		{
			// A new Saxon transformer on each call; a null encoding falls back to
			// standardEncoding, and xml_decl false omits the declaration.
			Transformer t = new TransformerFactoryImpl(Tiny_xml_factory.getGlobalConfiguration()).newTransformer();
			t.setOutputProperty(OutputKeys.METHOD, "xml");
			t.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
			t.setOutputProperty(OutputKeys.ENCODING, encoding != null ? encoding : standardEncoding);
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, xml_decl ? "no" : "yes");
			t.transform(source, result);
		}
		catch (TransformerException e) { throw new RuntimeException(e); }
	}

	// ---------------------------------------------------------------- thread safety of DOM trees

	/** DOM trees are not safe for concurrent use, not even to read: a whole document is locked. */
	private static Object lock_of(Node node)
	{
		// Calls without a node all share one lock, the Xml class.
		if (node == null)
			return Xml.class;
		// All nodes of a document share its lock; a node without an owner document locks on
		// itself.
		Document doc = node instanceof Document d ? d : node.getOwnerDocument();
		return doc != null ? doc : node;
	}

	public static <R> R thread_safe_call(Node node, Callable<R> callable) throws Exception
	{
		// Exceptions of the callable pass through to the caller; the lock is released either way.
		synchronized (lock_of(node)) { return callable.call(); }
	}

	public static void thread_safe_run(Node node, Runnable runnable)
	{
		synchronized (lock_of(node)) { runnable.run(); }
	}
}
