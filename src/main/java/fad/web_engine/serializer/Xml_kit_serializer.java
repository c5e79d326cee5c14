/*
 * Renders XML_element items through the html.xsl stylesheet found next to this class and writes
 * the transformation result to the output stream; any other item goes to the next link.
 */
package fad.web_engine.serializer;

import fad.lang.Resources;
import fad.xml.dom.Stylesheet;
import fad.xml.dom.XSLException;
import fad.xml.dom.XSL_transformer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;

import javax.xml.transform.stream.StreamResult;

import ixrerix.XML_element;

public class Xml_kit_serializer extends Serializer_base {

    public Xml_kit_serializer(Serializer_base next) {
        super(next);
    }

    @Override
    protected boolean is_serializable(Object item) {
        return (item instanceof XML_element);
    }

    @Override
    protected void serialize_impl(final Object item, final OutputStream os) throws IOException {

        // The stylesheet is looked up and a transformer created on every call; this method keeps
        // nothing between calls.
        URL url = Resources.getResource(Xml_kit_serializer.class, "html.xsl");

        try {
            XSL_transformer.create(new Stylesheet(url))
                    .transform(item, new StreamResult(os));
        } catch (URISyntaxException | XSLException e) {
            throw new IOException(e);
        }
    }
}
