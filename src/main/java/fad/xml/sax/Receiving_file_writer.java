/*
 * Writes a SAX event stream as XML text to the given Writer; each startDocument buffers that
 * Writer and installs one Receiving_xml_writer backend, which receives every forwarded event.
 */
package fad.xml.sax;

import java.io.BufferedWriter;
import java.io.Writer;

import org.xml.sax.SAXException;

import ixrerix.XML_writer;

/**
 * Stores xml to files, ie too xml_writer.
 */
public class Receiving_file_writer extends XML_sax_event_receiver {
  private final Writer writer;
  
  public Receiving_file_writer(Writer writer) {
    this.writer = writer;
  }
  
  @Override 
  public void startDocument() throws SAXException {
    // Clearing first makes the new writer the only backend, so a second document is not also sent
    // to the writer built for the previous one.
    backends.clear(); // start afresh
    XML_writer xml_writer = new XML_writer(new BufferedWriter(writer));
    Receiving_xml_writer receiving_xml_writer = new Receiving_xml_writer(xml_writer);
    backend(receiving_xml_writer);
    super.startDocument();
  }
}
