package fad.xml.sax;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Content handler that drops the start and end events of the html "head" and "body" elements.
 */
public class Receiving_html_reducer extends XML_sax_event_receiver {
  
  /**
   * @param backends Sax receiver backends  
   */
  public Receiving_html_reducer(ContentHandler... backends) {
    super();
    backend(backends);
  }
  
  /**
   * Tells if we should ignore event belonging to a given html element.
   * 
   * @param element_name simple name of element
   * @return true to ignore this element false otherwise
   */
  protected boolean ignore_html_element(String element_name) {
    // The match ignores case, so "HEAD" or "Body" is dropped as well; only the local name is
    // checked, not the namespace.
    switch(element_name.toLowerCase()) {
    case "head" :
    case "body" : return true;
    default     : return false;
    }
  }
  
  @Override 
  public void startElement(String uri, String local_name, String q_name, Attributes attributes) throws SAXException {
    // Only the head and body tags are dropped; their child elements and text still pass through.
    if(!ignore_html_element(local_name)) {
      super.startElement(uri, local_name, q_name, attributes);
    }
  }
  
  @Override
  public void endElement(String uri, String local_name, String q_name) throws SAXException {
    // The end tags of head and body are dropped too, so the output stays balanced with the dropped
    // start tags.
    if(!ignore_html_element(local_name)   // local name not to be ignored 
      || "html".equalsIgnoreCase(local_name)) {      // or we have reached the final </html>
      super.endElement(uri, local_name, q_name);
    }
  }
}
