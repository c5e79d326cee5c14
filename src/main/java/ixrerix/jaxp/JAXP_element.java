/*
 * Wraps a W3C DOM Element, or a Document through the protected constructor, and implements the
 * library's element operations on it. Every mutation and some reads run through thread_safe_call
 * or thread_safe_run inherited from JAXP_node. Exceptions from those calls are rethrown as
 * RuntimeException. Child lookups wrap each DOM node with JAXP_node.wrap into a new ArrayList, so
 * callers get a snapshot rather than a live DOM list. Appending from an XML string parses it into
 * a separate JAXP tree and moves that tree's root element in here. ChildElementIterator walks
 * direct element children lazily through sibling links.
 */
package ixrerix.jaxp;

import fad.collection.Iterators;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;

/**
 * An implementation of XML_element that wraps to W3C_element interface.
 * 
 * @see ixrerix.XML_node
 */
public class JAXP_element extends JAXP_node implements XML_element {

    /**
     * Used for documents; the methods that cast to Element (attribute access, removal) are
     * overridden in JAXP_document to delegate to the root element.
     */
    protected JAXP_element(Document node) {
        super(node);
    }

    public JAXP_element(Element node) {
        super(node);
    }

    @Override
    public String attr_val(String name) {
        try {
            String val = thread_safe_call(() -> ((Element) underlying_impl()).getAttribute(name));
            // Values are trimmed, so " a b " gives "a b". DOM getAttribute returns an empty string
            // for a missing attribute, so missing and empty attributes both give "".
            return val != null ? val.trim() : val;
        }
        catch (Exception ex) {
             // Any exception from the call, checked or not, leaves wrapped in a RuntimeException.
             throw new RuntimeException(ex);
        }
    }
    
    @Override
    public void attr_val(String name, String value) {
        thread_safe_run(() -> ((Element) node).setAttribute(name, value));
    }

    @Override
    public List<XML_node> child_nodes() {
        try {
            return thread_safe_call(() -> {
                var kids = underlying_impl().getChildNodes();
                List<XML_node> nodes = new ArrayList<>();
                // Every child kind (elements, text, comments and so on) is included, in document
                // order.
                for (int i=0; i < kids.getLength(); i++) {
                    nodes.add(JAXP_node.wrap(kids.item(i)));
                }
                return nodes;
            });
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void local_name(String name) {
        // Renames in place through the owner document; the namespace URI passed is null, so the
        // renamed element has no namespace.
        thread_safe_run(() -> underlying_impl().getOwnerDocument().renameNode(underlying_impl(), null, name));
    }

    @Override
    public boolean has_child_nodes() {
        return underlying_impl().hasChildNodes();
    }

    @Override
    public List<XML_element> child_elements() {
        try {
            return thread_safe_call(() -> {
                var kids = underlying_impl().getChildNodes();
                List<XML_element> nodes = new ArrayList<>();
                for (int i=0; i < kids.getLength(); i++) {
                    Node c = kids.item(i);
                    // Text, comment and other non-element children are skipped.
                    if (c instanceof Element) {
                        nodes.add((XML_element) JAXP_node.wrap(c));
                    }
                }
                return nodes;
            });
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public List<XML_node> attributes() {
        return adaptNamedNodeMap(underlying_impl().getAttributes());
    }

    @Override
    public XML_node attribute(String name) {
        // Looks the attribute up by its qualified name; returns null when it is absent.
        NamedNodeMap attrs = node.getAttributes();
        Node attrib = attrs.getNamedItem(name);
        if (attrib != null) {
            return wrap(attrib);
        }
        return null;
    }

    @Override
    public void remove_attr(String name) {
        thread_safe_run(() -> ((Element) underlying_impl()).removeAttribute(name));
    }
  
    /**
     * Append a child to this node. The argument is a string containing XML to be appended.
     */
    @Override
    public XML_node append_child(String xml) {
        try {
            return thread_safe_call(() -> {
                // The XML string is parsed into a new JAXP tree. Its root element is then appended
                // here, which adopts it out of that tree; the returned wrapper refers to the moved
                // node.
                var fromString = Xml.load(xml, Xml.DocumentType.JAXP_TREE);
                XML_element docElement = fromString.getRootElement();
                append_child(docElement);
                return docElement;
            });        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void appendText(String text) {
        thread_safe_run(() -> {
            var txt = underlying_impl().getOwnerDocument().createTextNode(text);
            underlying_impl().appendChild(txt);
        });
    }

    @Override
    public XML_node append_child(XML_node child) {
        try {
            return thread_safe_call(() -> {
                if (child instanceof JAXP_node) {
                    Node elm = ((JAXP_node) child).underlying_impl();
                    // A Document cannot be a child node, so a document argument is replaced by its
                    // root element.
                    if (child instanceof JAXP_document) {
                        //We need actual element if see JAXP_document,
                        //since append functions work only with elements
                        elm = ((JAXP_node) child.getRootElement()).underlying_impl();
                    }
                    ((JAXP_document) owner_document()).underlying_impl().adoptNode(elm);
                    // The adoptNode call above moved the node into this tree's owner document and
                    // detached it from any former parent, so appendChild can insert it; the
                    // wrapper of the inserted node is returned.
                    return wrap(underlying_impl().appendChild(elm));
                }
                // Reaches the catch below, which wraps it in a RuntimeException.
                throw new IllegalArgumentException("argument must be instance of JAXP_node");
            });
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public XML_node remove_child(XML_node child) {
        try {
            return thread_safe_call(() -> {
                if (child instanceof JAXP_node) {
                    Node elm = ((JAXP_node) child).underlying_impl();
                    // The node must be a direct child of this one, or DOM removeChild throws; the
                    // removed node is returned wrapped.
                    return wrap(underlying_impl().removeChild(elm));
                }
                throw new IllegalArgumentException("argument must be instance of JAXP_node");
            });
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public XML_node replace_child(XML_node oldChild, XML_node newChild) {
        try {
            return thread_safe_call(() -> {
                if (oldChild instanceof JAXP_node && newChild instanceof JAXP_node) {
                    Node target = this.node;
                    Node old = ((JAXP_node) oldChild).node;
                    Node replacement = ((JAXP_node) newChild).node;
                    // Unlike append_child, the new node is deep-copied by importNode, so
                    // newChild's own node stays where it was. The returned value wraps the
                    // replaced old child.
                    replacement = target.getOwnerDocument().importNode(replacement, true);
                    return wrap(target.replaceChild(replacement, old));
                }
                throw new IllegalArgumentException("old and new nodes must be instances of JAXP_node");
            });
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public XML_element append_element(String name) {
        try {
            return thread_safe_call(() -> {
                // createElement makes an element with no namespace; it is appended last, and its
                // wrapper is returned.
                var e = underlying_impl().getOwnerDocument().createElement(name);
                return (XML_element) wrap(underlying_impl().appendChild(e));
            });
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Iterator<XML_element> element_iterator() {
        // A document iterates its root's children, as its child_elements does.
        return new ChildElementIterator(underlying_impl() instanceof Document d ? d.getDocumentElement() : (Element) underlying_impl());
    }

    @Override
    public String getLocalName()  {
        // DOM gives no local name for nodes made with non-namespace methods such as createElement,
        // as in append_element, so the node name is used instead.
        String name = underlying_impl().getLocalName();
        if (name == null)
            name = underlying_impl().getNodeName();
        return name;
    }

    /**
     * Lazily yields the direct element children of rootElement; computeNext returns null once no
     * element sibling remains.
     */
    private static class ChildElementIterator extends Iterators.Iterator_base<XML_element> {

        private final Element rootElement;
        /**
         * The last element returned; null before the first call.
         */
        private Node current;

        public ChildElementIterator(Element rootElement) {
            this.rootElement = rootElement;
        }

        private Element first_element_node(Node rootElement) {
            var kid = rootElement.getFirstChild();
            while (kid != null && kid.getNodeType() != Node.ELEMENT_NODE) {
                kid = kid.getNextSibling();
            }
            return kid != null ? (Element) kid : null;
        }

        @Override
        protected XML_element computeNext() {
            // The first call scans from the root's first child to its first element.
            if (current == null)  {
                current = first_element_node(rootElement);
            }
            else { //get next element if exists
                // Later calls step past non-element siblings, so for children text, a, comment, b
                // the iterator yields a and then b.
                if (current != null)
                    current = current.getNextSibling();
                while (current != null && current.getNodeType() != Node.ELEMENT_NODE) {
                    current = current.getNextSibling();
                }
            }
            return current != null ? (XML_element) JAXP_node.wrap(current) : null;
        }
    }
}
