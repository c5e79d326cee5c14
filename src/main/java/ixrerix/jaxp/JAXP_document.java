/*
 * Wraps a W3C DOM Document as the library's document type. Most element operations (attributes,
 * children, text, removal, replacement) are forwarded to the root element that getRootElement
 * returns. It adds an id lookup that tries DOM typed-ID lookup first and then falls back to an
 * XPath match on an id attribute. It also keeps a settable system id and can copy itself into a
 * Saxon tiny tree. Appending a node or element to a document with no root element attaches it
 * directly to the DOM Document, where it becomes the root; once a root exists, appends go under
 * that root.
 */
package ixrerix.jaxp;

import fad.xml.dom.XSL_20_transformer;

import fusion.lang.Strings;

import java.util.List;

import net.sf.saxon.dom.DOMSender;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;

import org.w3c.dom.Document;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.XmlDocument;
import ixrerix.saxon.Tiny_document;

/**
 * Implementation of XML_Document using Java API for XML processing. 
 * 
 * @see ixrerix.XML_element
 */
public class JAXP_document extends JAXP_element implements XmlDocument {

    /**
     * Only stored and returned by the accessor pair; as_tiny_document does not pass it on.
     */
    private String systemId;

    public JAXP_document(Document elem) {
        super(elem);
    }

    @Override
    public Document underlying_impl() {
        var node = super.underlying_impl();
        // The wrapped node is normally the Document itself; for any other node its owner document
        // is returned.
        return node instanceof Document d ? d : node.getOwnerDocument();
    }

    @Override
    public XML_element getElementById(String id) {
        // An id rejected by Strings.isEmpty returns null without a lookup. DOM getElementById
        // finds only attributes typed as IDs, hence the lookup by @id below.
        if (!Strings.isEmpty(id)) {
            var elem = ((JAXP_document) owner_document()).underlying_impl().getElementById(id);
            // Without a DTD no attribute is typed ID, so a plain id attribute is looked up too.
            return elem != null ? (XML_element) wrap(elem)
                    : xpath_elem("//*[@id=" + (id.contains("'") ? "\"" + id + "\"" : "'" + id + "'") + "]");
        }
        return null;
    }

    @Override
    public JAXP_document systemId(String systemId) {
        this.systemId = systemId;
        // Returns this so the call can be chained.
        return this;
    }

    @Override
    public Tiny_document as_tiny_document() {
        var jaxpDocument = underlying_impl();
        var config = XSL_20_transformer.config;
        // Uses the Saxon configuration shared through XSL_20_transformer, so the tiny tree is
        // built under the same configuration.
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        TinyBuilder builder = new TinyBuilder(pipe);
        // The builder must be opened before DOMSender pushes events into it.
        builder.open();
        DOMSender push = new DOMSender(jaxpDocument, builder);
        builder.setPipelineConfiguration(pipe);
        try {
            // DOMSender walks the DOM tree and sends its events to the builder; close completes
            // the tree so getCurrentRoot can return it.
            push.send();
            builder.close();
        }
        catch (XPathException ex) {
            // Saxon's checked XPathException is rethrown unchecked.
            throw new RuntimeException(ex);
        }

        // The result is a separate copy; later DOM changes are not seen in it.
        return new Tiny_document(builder.getCurrentRoot());
    }

    @Override
    public String systemId() {
        return systemId;
    }

    @Override
    public String attr_val(String name) {
       // A DOM Document has no attributes of its own, so attribute reads and writes act on the
       // root element.
       return getRootElement().attr_val(name);
    }

    @Override
    public void attr_val(String name, String value) {
        getRootElement().attr_val(name, value);
    }

    @Override
    public List<XML_node> child_nodes() {
        // Lists the root element's children, not the Document's own children, so document-level
        // comments or processing instructions are not included.
        return getRootElement().child_nodes();
    }

    @Override
    public boolean has_child_nodes() {
        return getRootElement().has_child_nodes();
    }

    @Override
    public List<XML_element> child_elements() {
        return getRootElement().child_elements();
    }

    @Override
    public List<XML_node> attributes() {
        return getRootElement().attributes();
    }

    @Override
    public XML_node attribute(String name) {
        return getRootElement().attribute(name);
    }

    @Override
    public void remove_attr(String name) {
        getRootElement().remove_attr(name);
    }

    @Override
    public XML_node replace_child(XML_node oldChild, XML_node newChild) {
        return getRootElement().replace_child(oldChild, newChild);
    }

    @Override
    public void appendText(String text) {
        getRootElement().appendText(text);
    }

    @Override
    public XML_node append_child(XML_node child) {
        // Only JAXP-backed nodes are accepted; any other node returns null without change.
        if (child instanceof JAXP_node jaxpnode) {
            var oldRootElement = getRootElement();
            var jaxpDocument = underlying_impl();
            // A node owned by another DOM Document is adopted first, which moves it into this
            // document and out of its former parent.
            if (!jaxpDocument.isSameNode(jaxpnode.underlying_impl().getOwnerDocument()))
                jaxpDocument.adoptNode(jaxpnode.underlying_impl());
            // With no root element yet, the node is appended to the Document itself and becomes
            // the root.
            if (oldRootElement == null) 
                return wrap(underlying_impl().appendChild(jaxpnode.underlying_impl()));
            // Otherwise it goes under the existing root as its last child.
            return getRootElement().append_child(child);
        }
        return null;
    }

    @Override
    public XML_node remove_child(XML_node child) {
        return getRootElement().remove_child(child);
    }

    @Override
    public XML_element append_element(String name) {
        // Same rule as append_child: under the root if one exists, else the new element becomes
        // the root.
        if (getRootElement() != null) {
            return getRootElement().append_element(name);
        }
        var e = underlying_impl().createElement(name);
        return (XML_element) wrap(underlying_impl().appendChild(e));
    }
}
