package fad.xml.sax;

import org.xml.sax.SAXException;

/**
 * Raised to break the parsing without stopping the complete SAX parser.
 */
public class TerminationException extends SAXException {
  
  /**
   * A fixed serial version; the class adds no state of its own.
   */
  private static final long serialVersionUID = -8929747321913380236L;
}
