/*
 * A Saxon SequenceReceiver that tees every event to two places: the wrapped backing receiver and a
 * ContentHandlerProxy feeding a SAX ContentHandler. Each event method forwards to the backing
 * receiver first and then to the SAX side, so an exception from the backing receiver stops that
 * event before the handler sees it. Item appends reach only the backing receiver, and only when it
 * is itself a SequenceReceiver. Configuration and system id are set on both targets, while
 * getSystemId and usesTypeAnnotations answer from the backing receiver alone.
 */
package fad.xml;

import net.sf.saxon.event.ContentHandlerProxy;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

import org.xml.sax.ContentHandler;

public class Receiver_proxy extends SequenceReceiver {

    /**
     * Primary target; the proxy takes its starting pipeline configuration from it.
     */
    private final Receiver backing_receiver;
    private final ContentHandlerProxy delegate;

    public Receiver_proxy(Receiver backing_receiver, ContentHandler handler) {
        // The proxy starts with the backing receiver's pipeline configuration.
        super(backing_receiver.getPipelineConfiguration());

        this.backing_receiver = backing_receiver;
        // The delegate turns Saxon receiver events into SAX callbacks on handler.
        this.delegate = new ContentHandlerProxy();
        this.delegate.setUnderlyingContentHandler(handler);
    }

    /**
     * Items are dropped without notice when the backing receiver is a plain Receiver; the SAX side
     * never sees them.
     */
    public void append(Item item)  throws XPathException {
        if(backing_receiver instanceof SequenceReceiver) {
            ((SequenceReceiver) backing_receiver).append(item);
        }
    }

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        // Both targets get the new configuration; the proxy keeps the one captured at construction
        // because super is not called.
        backing_receiver.setPipelineConfiguration(pipe);
        this.delegate.setPipelineConfiguration(pipe);
    }

    @Override
    public void setSystemId(String systemId) {
        backing_receiver.setSystemId(systemId);
        this.delegate.setSystemId(systemId);
    }

    @Override
    public void open() throws XPathException {
        backing_receiver.open();
        // If setPipelineConfiguration was never called, the delegate borrows the backing
        // receiver's configuration so that it is opened with one.
        if (delegate.getPipelineConfiguration() == null) {
            delegate.setPipelineConfiguration(backing_receiver.getPipelineConfiguration());
        }
        delegate.open();
    }

    public void append(Item item, Location locationId, int copyNamespaces) throws XPathException {
        if(backing_receiver instanceof SequenceReceiver) {
            ((SequenceReceiver) backing_receiver).append(item, locationId, copyNamespaces);
        }
    }

    /**
     * Every event below goes to the backing receiver first and then to the SAX side.
     */
    public void startDocument(int properties) throws XPathException {
        backing_receiver.startDocument(properties);
        delegate.startDocument(properties);
    }

    public void endDocument() throws XPathException {
        backing_receiver.endDocument();
        delegate.endDocument();
    }

    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
        backing_receiver.setUnparsedEntity(name, systemID, publicID);
        delegate.setUnparsedEntity(name, systemID, publicID);
    }

    public void startElement(NodeName elemName, SchemaType type, Location locationId, int properties) throws XPathException {
        backing_receiver.startElement(elemName, type, locationId, properties);
        // The SAX side receives the same name, type, location and properties unchanged.
        delegate.startElement(elemName, type, locationId, properties);
    }

    public void namespace(NamespaceBindingSet namespaceBinding, int properties) throws XPathException {
        backing_receiver.namespace(namespaceBinding, properties);
        delegate.namespace(namespaceBinding, properties);
    }

    public void attribute(NodeName attName, SimpleType type, CharSequence value, Location locationId, int properties) throws XPathException {
        backing_receiver.attribute(attName, type, value, locationId, properties);
        delegate.attribute(attName, type, value, locationId, properties);
    }

    public void startContent() throws XPathException {
        backing_receiver.startContent();
        delegate.startContent();
    }

    public void endElement() throws XPathException {
        backing_receiver.endElement();
        delegate.endElement();
    }

    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        backing_receiver.characters(chars, locationId, properties);
        delegate.characters(chars, locationId, properties);
    }

    public void processingInstruction(String target, CharSequence data, Location locationId, int properties) throws XPathException {
        backing_receiver.processingInstruction(target, data, locationId, properties);
        delegate.processingInstruction(target, data, locationId, properties);
    }

    public void comment(CharSequence chars, Location locationId, int properties) throws XPathException {
        backing_receiver.comment(chars, locationId, properties);
        delegate.comment(chars, locationId, properties);
    }

    /**
     * If the backing receiver's close throws, the delegate is never closed.
     */
    public void close() throws XPathException {
        backing_receiver.close();
        delegate.close();
    }

    /**
     * Answers for the backing receiver only, although events also reach the SAX side.
     */
    public boolean usesTypeAnnotations() {
        return backing_receiver.usesTypeAnnotations();
    }

    @Override
    public String getSystemId() {
        // The system id is set on both targets, but only the backing receiver's value is reported.
        return backing_receiver.getSystemId();
    }
}
