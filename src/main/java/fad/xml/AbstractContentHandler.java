package fad.xml;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Base for SAX content handlers that take only some of the events: every event that a subclass
 * does not override is ignored.
 */
public abstract class AbstractContentHandler extends DefaultHandler {

  protected AbstractContentHandler() {
  }
}
