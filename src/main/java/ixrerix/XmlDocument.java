package ixrerix;

import ixrerix.saxon.Tiny_document;

/**
 * A whole XML document. The element members act on its root element.
 */
public interface XmlDocument extends XML_element
{
	/** The element whose ID attribute has this value, or null. */
	XML_element getElementById(String id);

	XmlDocument systemId(String system_id);

	String systemId();

	/** This document as a Saxon tiny tree (a copy unless it is one already). */
	Tiny_document as_tiny_document();

	default String toXml() { return serialize(); }
}
