package fad.xml.iil;

import fad.markup.Mapper;
import fad.markup.Processor;
import fad.util.Assert;

import managed_data.Managed_document;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.XmlDocument;

/**
 * <code>TransformElement</code> is a 'ill:transform' element that asks the
 * <code>Managed_document</code> named by its 'document' attribute to perform
 * a transformation by calling the 'transform' method on it.
 */
public class TransformElement extends InstructionElement {

    public TransformElement(final XML_element _node, final Mapper _map,
            final Processor _p) {
        super(_node, _map, _p);
    }

    /**
     * Nothing to prepare, the element itself is the instance.
     */
    public Object instantiate() {
        return this;
    }

    /**
     * An ill:tranform element may not have any content nodes as child nodes, so
     * this does nothing.
     *
     * @param _node an XML-element that is supposed to contain the content nodes
     *              (Element or Attribute)
     */
    @Override
    public void setContentNode(final XML_node _node) {
        // tranform elements may not have content nodes
    }

    /**
     * If the 'document' attribute is set, the named
     * <code>Managed_document</code> is loaded and transformed; the 'status'
     * attribute selects whether the document, its UI document or both are
     * transformed. Transforming the passed parameter document is not
     * supported.
     *
     * @param _context an instance of the current instruction element.
     * @param _res the result forwarded by previously executed activities.
     */
    protected Object doExecute(final InstructionElement _context,
            final Object _res, final XmlDocument _p) {
        Object _res_p = _res;
        // Own text is used as result only for String source type.
        if ((_res_p == null) && (getSourceType() == String.class)) {
            _res_p = node().xpath_text("text()");
        }

        try {
            final String _doc_str = attr_val("document");
            // An empty 'document' attribute takes the else branch. There a parameter document that
            // is a Managed_document raises an exception, which the catch below only logs.
            if (_doc_str.length() > 0) {
                final Managed_document _doc = Managed_document.load(_doc_str);
                if (_doc != null) {
                    // 'status' "dialog" transforms only the UI document, "check" only the
                    // document, and any other value both, the document first.
                    if ("dialog".equalsIgnoreCase(attr_val("status"))) {
                        _doc.create_ui_document().transform();
                    } else if ("check".equalsIgnoreCase(attr_val("status"))) {
                        _doc.transform();
                    } else {
                        _doc.transform();
                        _doc.create_ui_document().transform();
                    }
                }
            } else {
                final String _s = (String) convert(_res_p, String.class);
                if (_p instanceof Managed_document) {
                    throw new UnsupportedOperationException(
                            "code is not compatible to new saxon release");

                }
            }
        } catch (final Exception _ex) {
            Assert.debug(_ex);
        }

        // Always returns null, also after a successful transform.
        return null;
    }

    public void init() {
        super.init();
    }

}
