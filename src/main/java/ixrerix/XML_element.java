package ixrerix;

import java.util.Iterator;
import java.util.List;

/**
 * An element of an XML tree (a document is one too: it then stands for its root element).
 */
public interface XML_element extends XML_node
{
	/** The trimmed value of the attribute; "" when it is missing. */
	String attr_val(String name);

	void attr_val(String name, String value);

	XML_node attribute(String name);

	List<XML_node> attributes();

	void remove_attr(String name);

	void local_name(String name);

	boolean has_child_nodes();

	List<XML_node> child_nodes();

	List<XML_element> child_elements();

	Iterator<XML_element> element_iterator();

	XML_element append_element(String name);

	/** Parses the XML text and appends its root element. */
	XML_node append_child(String xml);

	XML_node append_child(XML_node child);

	XML_node remove_child(XML_node child);

	XML_node replace_child(XML_node old_child, XML_node new_child);

	void appendText(String text);

	/** The first child element of that name, appended when there is none. */
	default XML_element emplace_element(String name)
	{
		for (XML_element e : child_elements())
			if (name.equals(e.getName()))
				return e;
		return append_element(name);
	}

	/** Takes this element out of its parent. */
	default void remove()
	{
		XML_node parent = parent();
		if (parent instanceof XML_element)
			((XML_element)parent).remove_child(this);
	}

	default boolean is_document() { return this instanceof XmlDocument; }
}
