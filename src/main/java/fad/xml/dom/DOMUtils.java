/*
 * Wraps a backing node in the matching class: document, then element, then plain Node, and null
 * stays null. The document test must come first, since a document also passes the element test.
 */
package fad.xml.dom;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.XmlDocument;

public class DOMUtils {

	protected static Node wrapNode(XML_node node){
		Node result = null;
		
		if(node == null)
			return null;
		else
		if(node instanceof XmlDocument)
			result = new Document( (XmlDocument) node);
		else if(node instanceof XML_element)
			result = new Element( (XML_element) node);
		else result = new Node(node);
		
		return result;
	}
	
}
