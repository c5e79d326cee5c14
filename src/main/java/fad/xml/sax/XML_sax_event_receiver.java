/*
 * Fans each SAX event out to an ordered list of backend content handlers, and subclasses override
 * single events and call super to pass them on. Every forwarding method goes through apply, which
 * visits backends in the order they were added. A backend that throws TerminationException is
 * removed and the remaining backends still get the event. Any other SAXException ends the loop and
 * propagates, so backends after the failing one miss that event. The backend list is shared with
 * subclasses in this package, which may clear and rebuild it between documents.
 */
package fad.xml.sax;

import fad.xml.persistent.SAX_event_consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An SAX event receiver that forwards its input events to one or more backend content 
 * handler.
 * <p>
 * A backend throwing a {@link TerminationException} is removed and receives no further events.
 */
public class XML_sax_event_receiver  extends DefaultHandler {    
  /**
   * Content handler forwarding sax events to some other content handlers
   */

  public XML_sax_event_receiver() { /*  backends already empty */ }
  
  /**
   * Creates a forwarding content handler with some backend.
   * 
   * @param backends backend content handlers
   */
  public XML_sax_event_receiver(ContentHandler... backends) { backend(backends); }
  

  /**
   * Adds some content handler to the current backends.
   * @param backends array of backends
   */
  protected XML_sax_event_receiver backend(ContentHandler... backends) { Collections.addAll(this.backends, backends); return this; }
  
  /**
   * Removes and returns the most recently added backend, or null when the list is empty.
   */
  protected ContentHandler pop_backend() { 
    if(backends.size() == 0) return null;
    return backends.remove(backends.size() - 1); 
  }
  
  /**
   * Insertion order is delivery order; package visibility lets subclasses in this package clear
   * the list directly.
   */
  final List<ContentHandler> backends = new ArrayList<ContentHandler>();
  
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException { apply(h -> { h.characters(ch, start, length); }); }

  @Override
  public void endDocument() throws SAXException { apply(h -> { h.endDocument(); }); } 

  @Override 
  public void endElement(String uri, String localName, String name) throws SAXException { apply(h -> { h.endElement(uri, localName, name); }); }

  @Override
  public void endPrefixMapping(String prefix) throws SAXException { apply(h -> { h.endPrefixMapping(prefix); }); }

  @Override 
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException { apply(h -> { h.ignorableWhitespace(ch, start, length); }); }
  
  @Override 
  public void processingInstruction(String target, String data) throws SAXException { apply(h -> { h.processingInstruction(target, data); }); }

  @Override 
  public void setDocumentLocator(Locator locator) { 
    // ContentHandler does not let setDocumentLocator throw SAXException, so any backend failure
    // other than termination is rethrown here as an unchecked RuntimeException.
    try { apply(h -> { h.setDocumentLocator(locator); }); } 
    catch(SAXException sax) { throw new RuntimeException(); } // no exception 
  }
  
  @Override 
  public void skippedEntity(String name) throws SAXException { apply(h -> { h.skippedEntity(name); }); }

  @Override
  public void startDocument() throws SAXException { apply(h -> { h.startDocument(); }); }  
  
  private int element_count = 0;
   
  public int element_count() { return element_count; }
  
  @Override 
  public void startElement(String namespace, String lastname, String qname, Attributes attributes) throws SAXException { 
    // The count is raised before forwarding, so it includes elements received while no backend
    // exists or when a backend throws.
    element_count += 1;
    apply(h -> { h.startElement(namespace, lastname, qname, attributes); }); 
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException { apply(h -> { h.startPrefixMapping(prefix, uri); }); }
  
  private void apply(SAX_event_consumer consumer) throws SAXException { 
    // A list iterator is used so that iter.remove can drop the terminating backend during the loop
    // without breaking iteration over the rest; with no backends the event is simply discarded.
    for(Iterator<ContentHandler> iter = backends.listIterator(); iter.hasNext();) {
      try { consumer.apply(iter.next()); }
        catch(TerminationException te) { iter.remove(); }
    }
  }
  
  @SuppressWarnings("unused")
  private static ContentHandler EMPTY_CONTENT_HANDLER = new ContentHandler() {
    @Override public void setDocumentLocator(Locator locator) { }
    
    @Override public void startDocument() {}

    @Override public void endDocument() {}

    @Override public void startPrefixMapping(String prefix, String uri) {}

    @Override public void endPrefixMapping(String prefix) {}

    @Override public void startElement(String uri, String localName, String qName, Attributes atts) {}

    @Override public void endElement(String uri, String localName, String qName) {}

    @Override public void characters (char ch[], int start, int length) {}

    @Override public void ignorableWhitespace (char ch[], int start, int length) {}

    @Override public void processingInstruction(String target, String data) {}

    @Override public void skippedEntity(String name) {}
  };
}
