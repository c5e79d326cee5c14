/*
 * Presents a Saxon tiny-tree element as a read-only XML_element. Reads walk Saxon axis iterators
 * over the wrapped node, and each node they yield is wrapped again through wrap. Each update
 * method only delegates to throwUpdateError. copy gets a separate element by serializing this node
 * and loading it into a JAXP tree. Child and attribute lists are built in full when called, while
 * element_iterator pulls one child at a time.
 */
package ixrerix.saxon;

import fad.collection.Iterators;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.tiny.TinyDocumentImpl;
import net.sf.saxon.tree.tiny.TinyElementImpl;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;

public 
class Tiny_element 
extends 
	Tiny_node implements XML_element {

	public 
	Tiny_element(TinyElementImpl impl) {
		super(impl);
	}

	public 
	Tiny_element(NodeInfo impl) {
		super(impl);
	}

	/**
	 * Matches on the display name, so a prefixed attribute needs its prefix. The value comes back
	 * trimmed, and a missing attribute gives "", the same result as an empty one.
	 */
	public String 
	attr_val(String name) {
		// super.getNodeInfo() keeps a Tiny_document on its wrapped root element rather than the
		// document node that its own getNodeInfo returns.
		AxisIterator iter = super.getNodeInfo().iterateAxis(
				Axis.ATTRIBUTE.getAxisNumber()
			);
		NodeInfo next;
		while ((next = iter.next()) != null) {
			if (next.getDisplayName().equals(name)) {
				String ret = next.getStringValue();
				return ret != null ? ret.trim() : "";
			}
		}
		return "";
	}

	public void
	attr_val(String name, String value) {
		throwUpdateError();
	}

	public Iterator<XML_element>
	element_iterator() {
		// The axis is read lazily; after the last child element it yields null, which computeNext
		// passes on.
		final SequenceIterator backingIterator = 
			super.getNodeInfo().iterateAxis(
				Axis.CHILD.getAxisNumber(),
				NodeKindTest.ELEMENT
			);
		return new Iterators.Iterator_base<XML_element>() {
			@Override protected XML_element computeNext() {
				try {
					TinyElementImpl impl = (TinyElementImpl) backingIterator.next();
					if (impl == null) return null;
					return wrap(impl);
				}
				catch (XPathException e) {
					throw new RuntimeException(e);
				}
			}
		};
	}

	public List<XML_element> 
	child_elements() {
		return adaptElementSequenceIterator(
				super.getNodeInfo().iterateAxis(
					Axis.CHILD.getAxisNumber(),
					NodeKindTest.ELEMENT
				)
			);
	}

	public List<XML_node> 
	child_nodes() {
		return adaptSequenceIterator(
			super.getNodeInfo().iterateAxis(Axis.CHILD.getAxisNumber()));
	}


	/**
	 * Every element comes out of the iterator cast to E without a check; an XPathException gives
	 * null rather than a partial list.
	 */
	private final <E extends XML_node> List<E> 
	adaptElementSequenceIterator(SequenceIterator iter){
		try {
			List<E> ret = new ArrayList<E>();
			TinyElementImpl next;
			while ((next = (TinyElementImpl) iter.next()) != null) {
				ret.add((E) wrap(next));
			}
			return ret;
		}
		catch (XPathException e) {
			return null;
		}
	}

	private <E extends XML_node> List<E> 
	adaptSequenceIterator(SequenceIterator iter) {
		try {
			List<E> ret = new ArrayList<E>();
			NodeInfo next;
			while ((next = (NodeInfo) iter.next()) != null) {
				ret.add((E) wrap(next));
			}
			return ret; 
		}
		catch (XPathException e) {
			return null;
		}
	}

	/**
	 * Any child node counts, so an element holding only text returns true.
	 */
	public boolean 
	has_child_nodes() {
		return super.getNodeInfo().iterateAxis(Axis.CHILD.getAxisNumber()).next() != null;
	}
	
	public List<XML_node> 
	attributes() {
		return adaptSequenceIterator(
				super.getNodeInfo().iterateAxis(
					Axis.ATTRIBUTE.getAxisNumber()
				)
		);
	}

	/**
	 * Unlike attr_val, this returns null when nothing matches and leaves the value untrimmed.
	 */
	public XML_node
	attribute(String name) {
		SequenceIterator iter = super.getNodeInfo().iterateAxis(Axis.ATTRIBUTE.getAxisNumber());
		NodeInfo next;
		try {
			while ((next = (NodeInfo) iter.next()) != null) {
				if (name.equals(next.getDisplayName()))
					return wrap(next);
			}
		}
		catch (XPathException e) {
			throw new RuntimeException(e);
		}
		return null;
	}

	public void remove_attr(String name)
		{ throwUpdateError(); }

	public XML_node replace_child(XML_node old_child, XML_node new_child) 
		{ throwUpdateError(); return null; }

	public void appendText(String text)
		{ throwUpdateError(); }

	public XML_node
	append_child(XML_node n)
		{ throwUpdateError(); return null; }

	public XML_node
	append_child(String xml)
		{ throwUpdateError(); return null; }

	public XML_node
	remove_child(XML_node n)
		{ throwUpdateError(); return null; }

	public XML_element
	append_element(String name)
		{ throwUpdateError(); return null; }

	public XML_element
	parent() {
		NodeInfo parent = getNodeInfo().getParent();
		if (parent == null)
			return null;
		// The root is cast to TinyDocumentImpl so that a parent which is the document node is
		// wrapped as a document; any other parent is cast to an element.
		TinyDocumentImpl doc = (TinyDocumentImpl) getNodeInfo().getRoot();

		if (parent.isSameNodeInfo(doc))
			return wrap(doc);
		else
			return wrap((TinyElementImpl) getNodeInfo().getParent());
	}

	public void local_name(String name)
		{ throwUpdateError(); }


	public XML_element
	copy() {
		try {
			// The copy lives in a new JAXP tree, so later changes to it never reach this tiny
			// tree.
			return (Xml.load(this.serialize(true), Xml.DocumentType.JAXP_TREE)).getRootElement();
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
