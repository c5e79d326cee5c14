/*
 * Creates library documents backed by W3C DOM trees, either parsed from a SAX InputSource or
 * empty, each built by Xml and wrapped through JAXP_node.wrap as an XmlDocument.
 */
package ixrerix.jaxp;

import java.io.IOException;

import org.xml.sax.InputSource;

import ixrerix.Xml;
import ixrerix.XmlDocument;
import ixrerix.XmlFactory;

/**
 * Creates Java API for XML processing trees.
 */
public class JAXP_factory implements XmlFactory {

    @Override
    public XmlDocument createDocument(InputSource source) throws IOException {
        return (XmlDocument) JAXP_node.wrap(Xml.create_w3c_document(source));
    }

    @Override
    public XmlDocument createDocument() {
        return (XmlDocument) JAXP_node.wrap(Xml.create_w3c_document());
    }
}
