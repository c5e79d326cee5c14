/*
 * Deprecated element wrapper over an XML_element. It can also exist detached, holding only a name
 * until appendChild or the Document(Element) constructor binds it to a real node. Until then
 * getTagName and getLocalName fall back to the stored name, while most other methods need the
 * backing node. Child and attribute lists are read-only live views that wrap each entry when it is
 * read.
 */
package fad.xml.dom;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;

import ixrerix.XML_element;
import ixrerix.XML_node;

@Deprecated
public class Element extends Node {

	/**
	 * Read only while no backing node is set.
	 */
	private String localName;
	private String uri;

	protected Element() {}

	public Element(String tagName, String nsUri){
		this.localName = tagName;
		this.uri = nsUri;
	}

	public Element(String tagName) {
		this(tagName, null);
	}

	public Element(XML_element element){
		super(element);

		localName = null;
		uri = null;
	}

	public XML_element getImplementation(){
		return (XML_element) super.getImplementation();
	}

	public void setValue(String s) {
		getImplementation().setText(s);
	}

	/**
	 * The old child is removed and the new one is appended at the end, so it does not take the old
	 * child's position.
	 */
	public Node replaceChild(Node oldChild, Node newChild) {
		XML_node oldNode = oldChild.getImplementation();
		XML_node newNode = newChild.getImplementation();

		getImplementation().remove_child(oldNode);
		return DOMUtils.wrapNode(getImplementation().append_child(newNode));
	}

	public void removeAttribute(String name) {
		getImplementation().remove_attr(name);
	}

	public Node appendChild(Node node) {		
		XML_node implementation = node.getImplementation();

		// A detached Element becomes a new child element with its local name, and the same wrapper
		// is returned, now bound to it. Otherwise the backing node is appended and a new wrapper
		// of the returned node is given back.
		if(implementation == null && node instanceof Element){
			String localName2 = node.getLocalName();			
			node.setImplementation(getImplementation().append_element(localName2));
			return node;
		} else {
			return DOMUtils.wrapNode(getImplementation().append_child(implementation));
		}
	}

	public void appendText(String text) {
		getImplementation().appendText(text);
	}

	public Node removeChild(Node node) {
		XML_node implementation = node.getImplementation();
		return DOMUtils.wrapNode(getImplementation().remove_child(implementation));
	}

	public List<Node> getAttributes() {
		return adaptNodeList(getImplementation().attributes());
	}

	public boolean hasAttributes(){
		return getAttributes() != null && getAttributes().size() > 0;
	}

	/**
	 * Each get wraps the element anew, so two gets of one index give distinct wrapper objects.
	 */
	private List<Element> adaptElementList(final List<XML_element> fd){
		return Collections.unmodifiableList(new AbstractList<Element>(){
			public Element get(int index) {
				return (Element) DOMUtils.wrapNode(fd.get(index));
			}
			public int size() {
				return fd.size();
			}
		});
	}

	private List<Node> adaptNodeList(final List<XML_node> fd){
		return Collections.unmodifiableList(new AbstractList<Node>(){
			public Node get(int index) {
				return DOMUtils.wrapNode(fd.get(index));
			}
			public int size() {
				return fd.size();
			}
		});
	}

	public List<Element> getChildElements() {
		List<XML_element> elements = getImplementation().child_elements();
		return adaptElementList(elements);
	}

	public List<Node> getChildren() {
		return adaptNodeList(getImplementation().child_nodes());
	}

	public boolean hasChildren() {
		return getImplementation().has_child_nodes();
	}

	public String getAttributeValue(String name) {
		return getImplementation().attr_val(name);
	}

	public void setAttributeValue(String name, String value){
		getImplementation().attr_val(name, value);
	}

	public String getValue() { return getImplementation().text(); }

	public String toXml() {
		return getImplementation().serialize();
	}

	public String getTagName() {		
		return hasImplementation() ? super.getTagName() : getLocalName();
	}

	public String getLocalName(){
		return hasImplementation() ? super.getLocalName() : localName;
	}

	/**
	 * A prefix "xsl" with local name "template" gives "xsl:template"; a null or empty prefix falls
	 * back to the tag name.
	 */
	public String getQualifiedName() {
		String prefix = getNamespacePrefix();
		if(prefix != null && prefix.length() != 0)
			return prefix + ":" + getLocalName();

		return getTagName();
	}

}
