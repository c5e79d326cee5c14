/*
 * Deprecated base wrapper that holds one backing XML_node and forwards reads, edits, XPath queries
 * and serialization to it. Each node it returns is rewrapped through DOMUtils.wrapNode, so
 * wrappers compare by backing node: equals uses isSameNode and hashCode uses the backing node's
 * hash.
 */
package fad.xml.dom;

import fusion.lang.Strings;

import java.io.OutputStream;
import java.util.AbstractList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.saxon.Tiny_node;

@Deprecated
public class Node {

	/**
	 * Null for a detached wrapper; methods that call through it then throw NullPointerException.
	 */
	private XML_node impl;

	protected Node() {}

	protected Node(XML_node node){
		setImplementation(node);
	}

	public Node copy(){
		return DOMUtils.wrapNode(getImplementation().copy());
	}

	public String getTagName() {
		return getImplementation().getName();
	}

	public void setValue(String string) {
		getImplementation().setText(string);
	}

	public String getValue() {
		return getImplementation().text();
	}

	public String getLocalName() {		
		return getImplementation().getLocalName();
	}

	public boolean isReadOnlyImplementation(){
		return getImplementation() != null && getImplementation() instanceof Tiny_node;
	}

	public boolean isAttribute() {
		return getImplementation().isAttribute();
	}

	public boolean isText() {
		return getImplementation().isText();	
	}

	public boolean isCData() {
		return false;
	}

	public XML_node getImplementation(){
		return impl;
	}

	public boolean hasImplementation(){
		return getImplementation() != null;
	}

	public void setImplementation(XML_node node){
		impl = node;
	}

	/**
	 * Serializes with the flag set to true and returns the stream that serialize gives back.
	 */
	public OutputStream toXml(OutputStream os){
		return getImplementation().serialize(os, true);
	}

	public String toXml(){
		return getImplementation().serialize(false);
	}

	public String toXml(boolean addDoctype){
		return getImplementation().serialize(addDoctype);
	}

	public String toXml(Map<String, String> namespaceTable) {
		return getImplementation().serialize();
	}

	/**
	 * The XPath is evaluated once here, and the returned list is a read-only view that wraps each
	 * hit when it is accessed.
	 */
	public List<Node> query(String xpath){
		final List<XML_node> myNodes = getImplementation().xpath(xpath);
		return Collections.unmodifiableList(new AbstractList<Node>(){
			public Node get(int index) {
				return DOMUtils.wrapNode(myNodes.get(index));
			}
			public int size() {
				return myNodes.size();
			}
		});
	}

	/**
	 * Wrappers of the same backing object hash alike; a detached wrapper falls back to identity
	 * hashing.
	 */
	public int hashCode(){
		XML_node xmlNode = getImplementation();
		return xmlNode != null ? xmlNode.hashCode() : super.hashCode();
	}

	public Element queryElement(String xpath) {
		return (Element) DOMUtils.wrapNode(getImplementation().xpath_elem(xpath));
	}

	public Node queryNode(String xpath) {
		return DOMUtils.wrapNode(getImplementation().xpath_node(xpath));
	}

	public Document getDocument() {
		return (Document) DOMUtils.wrapNode(getImplementation().owner_document());
	}

	public Node getNextNode() {
		return DOMUtils.wrapNode(getImplementation().getNext());
	}

	public Node getPreviousNode() {
		return DOMUtils.wrapNode(getImplementation().getPrevious());
	}

	public boolean queryBool(String xpath){
		return getImplementation().xpath_bool(xpath);
	}

	public String queryValue(String xpath) {
		return getImplementation().xpath_text(xpath);
	}

	public Element getParent() {
		return (Element) DOMUtils.wrapNode(getImplementation().parent());
	}



	/**
	 * False when the argument is null or this wrapper is detached, so a detached wrapper does not
	 * equal even itself.
	 */
	public boolean isSameNode(Node node){
		XML_node implementation = getImplementation();
		if(node != null && implementation != null){
			return implementation.isSame(node.getImplementation());
		} else {
			return false;
		}
	}

	public String getUniquePath() {
		return Xml.unique_xpath( getImplementation() );
	}

	/**
	 * Null and empty URIs, as judged by Strings.isEmpty, both come back as the empty string.
	 */
	public String getNamespaceURI() {
		String ns = getImplementation().getNamespaceUri();
		return Strings.isEmpty(ns)? "" : ns;
	}

	public String getNamespacePrefix() {
		return getImplementation().getNamespacePrefix();
	}

	@Override
	public boolean equals(Object obj){
		if(obj instanceof Node)
			return isSameNode((Node) obj);

		return false;
	}

}
