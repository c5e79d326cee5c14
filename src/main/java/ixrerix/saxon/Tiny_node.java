/*
 * Presents a node of a Saxon tree through the XML_node interface, with wrap choosing the wrapper
 * class by node kind. XPath queries run with the wrapped node as context through Xml.evalXPath,
 * and the nodes they return are wrapped the same way. Serializing goes through Saxon's QueryResult
 * with output properties built here. Each mutator shown ends in throwUpdateError, and copy returns
 * the node itself.
 */
package ixrerix.saxon;

import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyDocumentImpl;
import net.sf.saxon.tree.tiny.TinyElementImpl;
import net.sf.saxon.type.Type;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.XmlDocument;

/**
 * Wraps a node of a Saxon tree (a tiny tree as a rule). The tree is read-only: every change
 * raises throwUpdateError. Two wrappers are equal when they wrap the same node.
 */
public class Tiny_node implements XML_node
{
	private final NodeInfo node;

	public Tiny_node(NodeInfo node) { this.node = node; }

	/** The node that XPath, serializing and identity work on (a document's is its document node). */
	public NodeInfo getNodeInfo() { return node; }

	@Override public NodeInfo underlying_impl() { return node; }

	/** Null passes as null; a document, an element and other nodes get their own wrappers. */
	public static XML_node wrap(NodeInfo node)
	{
		// Checks the concrete tiny document class first so that it reaches the typed overload. Any
		// other document node still becomes a Tiny_document, elements become Tiny_element, and
		// attributes, text and the remaining kinds become a plain Tiny_node.
		if (node == null)
			return null;
		else if (node instanceof TinyDocumentImpl)
			return wrap((TinyDocumentImpl)node);
		else if (node.getNodeKind() == Type.DOCUMENT)
			return new Tiny_document(node);
		else if (node.getNodeKind() == Type.ELEMENT)
			return new Tiny_element(node);
		else
			return new Tiny_node(node);
	}

	public static XML_element wrap(TinyElementImpl node)
	{ return node == null ? null : new Tiny_element(node); }

	public static Tiny_document wrap(TinyDocumentImpl node)
	{ return node == null ? null : new Tiny_document(node); }

	/** The tree is read-only. */
	protected void throwUpdateError()
	{ throw new UnsupportedOperationException("a tiny tree can't be changed: " + getName()); }

	@Override public String getName() { return node.getDisplayName(); }

	@Override public String getLocalName() { return node.getLocalPart(); }

	@Override public String getNamespaceUri() { return node.getURI(); }

	@Override public String getNamespacePrefix() { return node.getPrefix(); }

	@Override public boolean isAttribute() { return node.getNodeKind() == Type.ATTRIBUTE; }

	@Override public boolean isText() { return node.getNodeKind() == Type.TEXT; }

	@Override public String text()
	{
		// The string value, which for an element is the joined text of all its descendants, is
		// trimmed at both ends; e.g. <a> x <b>y</b> </a> gives "x y".
		String text = getNodeInfo().getStringValue();
		return text != null ? text.trim() : null;
	}

	@Override public void setText(String text) { throwUpdateError(); }

	@Override public XML_node parent() { return wrap(node.getParent()); }

	/**
	 * The following-sibling axis runs in document order, so its first item is the next sibling; at
	 * the end of the axis next() gives null, which wrap passes on.
	 */
	@Override public XML_node getNext()
	{ return wrap(node.iterateAxis(AxisInfo.FOLLOWING_SIBLING).next()); }

	/**
	 * The preceding-sibling axis runs in reverse document order, so its first item is the sibling
	 * right before this one.
	 */
	@Override public XML_node getPrevious()
	{ return wrap(node.iterateAxis(AxisInfo.PRECEDING_SIBLING).next()); }

	/**
	 * The cast holds when the tree's root is a document node; for a tree rooted at an element,
	 * wrap yields a Tiny_element.
	 */
	@Override public XmlDocument owner_document() { return (XmlDocument)wrap(node.getRoot()); }

	@Override public XML_element getRootElement()
	{
		NodeInfo root = node.getRoot();
		// Under a document node the root element is its first element child, which skips comments
		// and processing instructions before it. A tree rooted at an element yields that element,
		// and a document with no element child yields null.
		if (root.getNodeKind() == Type.DOCUMENT)
			root = root.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT).next();
		return root == null ? null : new Tiny_element(root);
	}

	/**
	 * Compares the wrapped NodeInfo objects, so two separate wrappers of one node count as the
	 * same.
	 */
	@Override public boolean isSame(XML_node n)
	{ return (n instanceof Tiny_node) && getNodeInfo().equals(((Tiny_node)n).getNodeInfo()); }

	@Override public boolean isMutable() { return false; }

	/** The tree is read-only, so a node is its own copy. */
	@Override public XML_node copy() { return this; }

	// ---------------------------------------------------------------- XPath

	@SuppressWarnings("unchecked")
	@Override public <T extends XML_node> List<T> xpath(String xpath)
	{
		List<T> nodes = new ArrayList<>();
		// Xml.result_nodes turns the node-set result into items, and each one is cast to NodeInfo
		// and wrapped by kind. The cast to T is unchecked, so a wrong T fails only where the
		// caller uses the item.
		for (Object o : Xml.result_nodes(eval(xpath, XPathConstants.NODESET)))
			nodes.add((T)wrap((NodeInfo)o));
		return nodes;
	}

	@Override public XML_element xpath_elem(String xpath)
	{
		XML_node n = xpath_node(xpath);
		// A match that is not an element, such as text or an attribute, yields null, and so does
		// no match.
		return (n instanceof XML_element) ? (XML_element)n : null;
	}

	@Override public XML_node xpath_node(String xpath)
	{
		// Any result other than a NodeInfo, no match included, gives null.
		Object result = eval(xpath, XPathConstants.NODE);
		return (result instanceof NodeInfo) ? wrap((NodeInfo)result) : null;
	}

	@Override public String xpath_text(String xpath)
	{
		String text = (String)eval(xpath, XPathConstants.STRING);
		return (text != null) ? text.trim() : null;
	}

	@Override public boolean xpath_bool(String xpath)
	{ return (Boolean)eval(xpath, XPathConstants.BOOLEAN); }

	@Override public Number xpath_num(String xpath)
	{ return (Number)eval(xpath, XPathConstants.NUMBER); }

	private Object eval(String xpath, javax.xml.namespace.QName type)
	{
		// Evaluates with this node as context. The checked XPathExpressionException becomes
		// unchecked, so the XML_node methods need no throws clause.
		try { return Xml.evalXPath(xpath, getNodeInfo(), type); }
		catch (XPathExpressionException e) { throw new RuntimeException(e); }
	}

	// ---------------------------------------------------------------- serialize

	@Override public String serialize(boolean indent, boolean xml_decl)
	{
		StringWriter sw = new StringWriter(4096);
		// No encoding is passed, so the declaration, when asked for, names Xml.standardEncoding.
		serialize(new StreamResult(sw), indent, null, xml_decl);
		return sw.toString();
	}

	@Override public OutputStream serialize(OutputStream out, boolean indent, String encoding,
			boolean xml_decl)
	{
		serialize(new StreamResult(out), indent, encoding, xml_decl);
		return out;
	}

	private void serialize(Result result, boolean indent, String encoding, boolean xml_decl)
	{
		Properties p = new Properties();
		p.setProperty(OutputKeys.METHOD, "xml");
		p.setProperty(OutputKeys.INDENT, indent ? "yes" : "no");
		// A null encoding falls back to Xml.standardEncoding.
		p.setProperty(OutputKeys.ENCODING, encoding != null ? encoding : Xml.standardEncoding);
		// Inverted flag: xml_decl true means the declaration is not omitted.
		p.setProperty(OutputKeys.OMIT_XML_DECLARATION, xml_decl ? "no" : "yes");
		try { QueryResult.serialize(getNodeInfo(), result, p); }
		catch (XPathException e) { throw new RuntimeException(e); }
	}

	/**
	 * equals and hashCode both rest on the wrapped NodeInfo, which keeps them consistent for
	 * hash-based collections.
	 */
	@Override public boolean equals(Object o)
	{ return (o instanceof Tiny_node) && isSame((Tiny_node)o); }

	@Override public int hashCode() { return getNodeInfo().hashCode(); }

	@Override public String toString() { return serialize(); }
}
