/*
 * Sends a transformation's result tree to extra SAX ContentHandlers besides its normal
 * destination. wrap takes a controller and a destination and returns a Destination whose receiver
 * is chosen when output opens. At that point the controller's user data is checked for a handler
 * list stored under XSL_transformer.SAX_RECEIVERS_OUTPUT_PROPERTY; if one is found, the real
 * receiver is wrapped in a Receiver_proxy together with a ProxyContentHandler. ProxyContentHandler
 * repeats each SAX event to every handler in that list. The factory class itself only passes its
 * configuration on to SerializerFactory.
 */
package fad.xml;

import fad.collection.Lists;
import fad.xml.dom.XSL_transformer;

import fusion.lang.Objects;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.s9api.Action;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.serialize.SerializationProperties;

import java.net.URI;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class Saxon_serializer_factory extends SerializerFactory {

  public Saxon_serializer_factory(Configuration config) {
    super(config);
  }

  /***
   * Wraps the destination so that its receiver also feeds the SAX content handlers
   * registered in the controller's user data, if any.
   *
   * @param controller
   * @param destination
   * @return
   */
  public static Destination wrap(Controller controller, Destination destination) {
    // Without a controller there is no user data to check; a Serializer destination is also
    // returned as it is, so serialized output never goes through the handlers.
    if (controller == null) {
      return destination;
    } else if (destination instanceof Serializer) {
      return destination;
    } else {
      return new Destination() {
        // The lookup happens here and not in wrap, so the handler list must be in the controller's
        // user data by the time the transformation asks for its receiver; setting it later has no
        // effect on that run.
        public Receiver getReceiver(PipelineConfiguration pipe, SerializationProperties props) throws SaxonApiException {
          Receiver result = destination.getReceiver(pipe, props);
          String resource = XSL_transformer.SAX_RECEIVERS_OUTPUT_PROPERTY;
          // The property name serves as both the key object and the name of the user data entry.
          Lists.ImmutableList<ContentHandler> list = (Lists.ImmutableList<ContentHandler>) Objects.cast(controller.getUserData(resource, resource));
          if (list != null) {
            ProxyContentHandler handler = new ProxyContentHandler(list);
            result = new Receiver_proxy(result, handler);
          }
          return result;
        }

        // The remaining methods forward to the wrapped destination, so closing, notification and
        // the base URI behave as they would without the wrapper.
        public void close() throws SaxonApiException {
          destination.close();
        }

        public void closeAndNotify() throws SaxonApiException { destination.closeAndNotify(); }

        public void onClose(Action listener) { destination.onClose(listener); }

        public void setDestinationBaseURI(URI uri) { destination.setDestinationBaseURI(uri); }

        public URI getDestinationBaseURI() { return destination.getDestinationBaseURI(); }
      };

    }
  }

  /**
   * Passes each SAX callback to the delegates in list order; if one throws, the later delegates do
   * not see that event. With an empty list, every event is dropped.
   */
  public static class ProxyContentHandler implements ContentHandler {

    private final Lists.ImmutableList<ContentHandler> delegates;

    public ProxyContentHandler(Lists.ImmutableList<ContentHandler> delegates) {
      this.delegates = delegates;
    }

    @Override
    public void setDocumentLocator(Locator locator) {
      for (final ContentHandler contentHandler : this.delegates) {
        contentHandler.setDocumentLocator(locator);
      }
    }

    @Override
    public void startDocument() throws SAXException {
      for (final ContentHandler contentHandler : this.delegates) {
        contentHandler.startDocument();
      }
    }

    @Override
    public void endDocument() throws SAXException {
      for (final ContentHandler contentHandler : this.delegates) {
        contentHandler.endDocument();
      }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
      for (final ContentHandler contentHandler : this.delegates) {
        contentHandler.startPrefixMapping(prefix, uri);
      }
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
      for (final ContentHandler contentHandler : this.delegates) {
        contentHandler.endPrefixMapping(prefix);
      }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      for (final ContentHandler contentHandler : this.delegates) {
        contentHandler.startElement(uri, localName, qName, attributes);
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      for (final ContentHandler contentHandler : this.delegates) {
        contentHandler.endElement(uri, localName, qName);
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      for (final ContentHandler contentHandler : this.delegates) {
        contentHandler.characters(ch, start, length);
      }
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
      for (final ContentHandler contentHandler : this.delegates) {
        contentHandler.ignorableWhitespace(ch, start, length);
      }
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
      for (final ContentHandler contentHandler : this.delegates) {
        contentHandler.processingInstruction(target, data);
      }
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
      for (final ContentHandler contentHandler : this.delegates) {
        contentHandler.skippedEntity(name);
      }
    }
  }
}
