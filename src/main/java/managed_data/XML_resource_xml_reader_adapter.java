/*
 * Presents one XMLResource as a SAX XMLReader, so code that expects a parser can consume a stored
 * document. parse ignores its InputSource or system id and has the resource stream its content as
 * SAX events to whichever ContentHandler was set beforehand. Features and properties are kept in
 * plain maps. The entity resolver, DTD handler and error handler are only stored and handed back.
 */
package managed_data;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

public class XML_resource_xml_reader_adapter implements XMLReader {

    private final XMLResource xml_resource;

    public XML_resource_xml_reader_adapter(XMLResource xml_resource) {

        this.xml_resource = xml_resource;
    }

    /**
     * Only features set earlier through setFeature are known; any other name throws
     * SAXNotRecognizedException.
     */
    @Override
    public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {

        Boolean value = features.get(name);
        if (value == null) {
            throw new SAXNotRecognizedException(name);
        }
        return value;
    }

    private Map<String, Boolean> features = new HashMap<>();

    /**
     * Any name is accepted and stored, and the value has no effect on parsing.
     */
    @Override
    public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {

        features.put(name, value);
    }

    private Map<String, Object> properties = new HashMap<>();

    /**
     * Unlike getFeature, an unknown property yields null instead of an exception.
     */
    @Override
    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {

        return properties.get(name);
    }

    @Override
    public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {

        properties.put(name, value);
    }

    private EntityResolver entity_resolver;

    @Override
    public void setEntityResolver(EntityResolver resolver) {

        this.entity_resolver = resolver;
    }

    @Override
    public EntityResolver getEntityResolver() {

        return entity_resolver;
    }

    private DTDHandler dtd_handler;

    @Override
    public void setDTDHandler(DTDHandler handler) {

        this.dtd_handler = handler;
    }

    @Override
    public DTDHandler getDTDHandler() {

        return dtd_handler;
    }

    private ContentHandler content_handler;

    @Override
    public void setContentHandler(ContentHandler handler) {

        this.content_handler = handler;
    }

    @Override
    public ContentHandler getContentHandler() {

        return content_handler;
    }

    private ErrorHandler error_handler;

    @Override
    public void setErrorHandler(ErrorHandler handler) {

        this.error_handler = handler;
    }

    @Override
    public ErrorHandler getErrorHandler() {

        return error_handler;
    }

    /**
     * The input source is not read, because content comes from the wrapped resource.
     * XMLDBException becomes IOException, as the SAX signature requires.
     */
    @Override
    public void parse(InputSource input) throws IOException, SAXException {

        try {
            xml_resource.getContentAsSAX(this.getContentHandler());
        } catch (XMLDBException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void parse(String systemId) throws IOException, SAXException {

        try {
            xml_resource.getContentAsSAX(this.getContentHandler());
        } catch (XMLDBException e) {
            throw new IOException(e);
        }
    }

}
