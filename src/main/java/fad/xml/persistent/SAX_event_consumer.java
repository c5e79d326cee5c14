package fad.xml.persistent;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * A consumer of content handler.
 */
@FunctionalInterface 
public interface SAX_event_consumer {
  /**
   * Delivers one SAX event to the handler given by the forwarding loop.
   */
  void apply(ContentHandler consumer) throws SAXException;

}
