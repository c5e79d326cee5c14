package ixrerix.saxon;

import java.io.IOException;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.tree.tiny.TinyDocumentImpl;
import net.sf.saxon.tree.tiny.TinyElementImpl;
import net.sf.saxon.tree.tiny.TinyNodeImpl;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.XmlDocument;

public 
class Tiny_document extends Tiny_element implements XmlDocument {

	public static Tiny_document EMPTY;
	static {
		try {
			// Built once at class load. A failed parse becomes an unchecked exception, so class
			// initialization fails instead of leaving EMPTY null.
			EMPTY = (Tiny_document) Xml.load("<r/>", Xml.DocumentType.TINY_TREE);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	// Wraps the first element child of the document node
	public 
	Tiny_document(TinyDocumentImpl impl) {
		super(
			(TinyElementImpl) impl.iterateAxis(
					Axis.CHILD.getAxisNumber(),
					NodeKindTest.ELEMENT
				).next()
			);
	}

	public 
	Tiny_document(NodeInfo impl) {
		// Unlike the other constructor, this wraps the tree's root node, whichever node of the
		// tree is passed in.
		super(impl.getRoot());
	} 
	
	// Returns the document node rather than the wrapped element
	public NodeInfo getNodeInfo() {
		return super.getNodeInfo().getRoot();
	}

	public XML_element
	getElementById(String id) {
		TinyElementImpl elem = (TinyElementImpl)
			((TinyNodeImpl) getNodeInfo()).getTree().selectID(id, false);
		// Without a DTD no attribute is typed ID, so a plain id attribute is looked up too.
		return elem != null ? wrap(elem)
			: xpath_elem("//*[@id=" + (id.contains("'") ? "\"" + id + "\"" : "'" + id + "'") + "]");
	}

	public Tiny_document
	systemId(String systemId) {
		// The getter reads only this field, so it stays null until set here.
		_systemId = systemId;
		// Saxon 9.9 lets a tree take a system id once: a tree that has one keeps it, and an empty
		// one is not given, so that it doesn't take the place of the first real one.
		if (underlying_impl().getSystemId() == null && systemId != null && !systemId.isEmpty()) underlying_impl().setSystemId(systemId);
		return this;
	}

	public XML_node 
	attribute(String name) {
		return getRootElement().attribute(name);
	}
	public String 
	attr_val(String name) {
		return getRootElement().attr_val(name);
	}

	private String _systemId;
	public String 
	systemId() {
		return _systemId;
	}

	public Tiny_document as_tiny_document() { return this; }

}
