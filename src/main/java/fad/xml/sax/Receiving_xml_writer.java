/*
 * Serialises SAX events through an XML_writer, turning each callback into matching writer calls
 * and wrapping any IOException in a SAXException.
 */
package fad.xml.sax;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ixrerix.XML_writer;

/**
 * Stores xml to xml streams.
 */
public class Receiving_xml_writer extends XML_sax_event_receiver {
  private final XML_writer xml_writer;
  
  public Receiving_xml_writer(XML_writer xml_writer) {
    this.xml_writer = xml_writer;
  }
  
  public XML_writer xml_writer() { return xml_writer; }
  
  @Override 
  public void startDocument() throws SAXException {
    // The start-of-document call comes before the XML declaration, so the declaration is written
    // inside the started document.
    try { xml_writer.writeStartDocument(); xml_writer.writeXMLDeclaration(); }
    catch(IOException ioe) { throw new SAXException(ioe); } 
  }
  
  @Override
  public void endDocument() throws SAXException {
    // Ending the document closes the XML_writer instead of writing an end marker.
    try { xml_writer.close(); }
    catch(IOException ioe) { throw new SAXException(ioe); }  
  }
  
  @Override 
  public void startElement(String uri, String local_name, String q_name, Attributes attributes) throws SAXException {
    try {
      // Only local names are written for elements and attributes; namespace URIs and qualified
      // names are dropped, so prefixes never reach the output.
      xml_writer.writeStartElement(local_name);
      // A null attribute set is treated as empty; each attribute is written as a start, its value
      // and an end.
      for(int i = 0; attributes != null && i < attributes.getLength(); i++) {
        String localName = attributes.getLocalName(i);
        String value = attributes.getValue(i);
        xml_writer.writeStartAttribute(localName);
        xml_writer.writeString(value);
        xml_writer.writeEndAttribute();
      }
    } catch(IOException ioe) { throw new SAXException(ioe); }  
  }
  
  @Override
  public void endElement(String uri, String local_name, String q_name) throws SAXException {
    try { xml_writer.writeEndElement(); }
    catch(IOException ioe) { throw new SAXException(ioe); }  
  }
  
  @Override
  public void characters(char[] chars, int start, int length) throws SAXException { 
    // Only the slice from start to start plus length is copied into a new String before being
    // written.
    try { xml_writer.writeString(new String(chars,  start, length)); }
    catch(IOException ioe) { throw new SAXException(ioe); }
  }
}
