package ixrerix;

import java.io.OutputStream;
import java.util.List;

/**
 * A node of an XML tree, whichever tree holds it: a JAXP (W3C DOM) tree, which can be changed, or
 * a Saxon tiny tree, which is read-only.
 */
public interface XML_node
{
	/** The node of the tree below: a W3C Node or a Saxon NodeInfo. */
	Object underlying_impl();

	String getName();

	String getLocalName();

	String getNamespaceUri();

	String getNamespacePrefix();

	boolean isAttribute();

	boolean isText();

	/** The text content, trimmed. */
	String text();

	void setText(String text);

	XML_node parent();

	XML_node getNext();

	XML_node getPrevious();

	XmlDocument owner_document();

	XML_element getRootElement();

	boolean isSame(XML_node node);

	boolean isMutable();

	XML_node copy();

	/** The nodes the expression selects, in document order (an empty list when there are none). */
	<T extends XML_node> List<T> xpath(String xpath);

	XML_element xpath_elem(String xpath);

	XML_node xpath_node(String xpath);

	String xpath_text(String xpath);

	boolean xpath_bool(String xpath);

	Number xpath_num(String xpath);

	String serialize(boolean indent, boolean xml_decl);

	OutputStream serialize(OutputStream out, boolean indent, String encoding, boolean xml_decl);

	/** Without indent and without XML declaration. */
	default String serialize() { return serialize(false, false); }

	default String serialize(boolean xml_decl) { return serialize(false, xml_decl); }

	default OutputStream serialize(OutputStream out, boolean xml_decl)
	{ return serialize(out, false, Xml.standardEncoding, xml_decl); }
}
