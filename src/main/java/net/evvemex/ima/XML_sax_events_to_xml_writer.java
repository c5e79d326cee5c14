/*
 * Re-serialises a stream of SAX events as XML text. startDocument creates a new XML_writer, and
 * each element, attribute and text event is written to it before being passed on to the parent
 * receiver. startDocument must come first, since the other handlers use the writer it creates, and
 * each new document replaces the previous writer.
 */
package net.evvemex.ima;

import fad.xml.sax.XML_sax_event_receiver;

import java.io.IOException;
import java.io.StringWriter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ixrerix.XML_writer;

public class XML_sax_events_to_xml_writer
    extends XML_sax_event_receiver
{

  protected XML_writer current_xml_writer;

  /**
   * Hook that lets subclasses choose the target; this version writes into a fresh StringWriter.
   */
  protected XML_writer emplace_xml_writer () {
    return new XML_writer (new StringWriter ());
  }

  public XML_writer current_xml_writer () {
    return current_xml_writer;
  }

  @Override
  public void startDocument () throws SAXException {
    current_xml_writer = emplace_xml_writer ();
    current_xml_writer.writeStartDocument ();
    super.startDocument ();
  }

  @Override
  public void startElement (String namespace_uri, String local_name, String q_name, Attributes attributes) throws SAXException {
    try {
      // Elements and attributes are written by local name only, so namespace prefixes from the
      // qualified name are not kept.
      current_xml_writer.writeStartElement (local_name);

      for (int i = 0; i < attributes.getLength (); i++) {
        String attr_name = attributes.getLocalName (i);
        String attr_val = attributes.getValue (i);
        current_xml_writer.writeAttributeString (attr_name, attr_val);
      }

    } catch (IOException e) {
      // Writer I/O errors are wrapped so they fit the SAX handler signatures.
      throw new SAXException (e);
    }
    super.startElement (namespace_uri, local_name, q_name, attributes);
  }

  @Override
  public void characters (char[] chars, int start, int length) throws SAXException {
    String val = new String (chars, start, length);
    try {
      current_xml_writer.writeString (val);
    } catch (IOException e) {
      throw new SAXException (e);
    }
    super.characters (chars, start, length);
  }

  @Override
  public void endElement (String namespace_uri, String local_name, String q_name) throws SAXException {
    try {
      current_xml_writer.writeEndElement ();

    } catch (IOException e) {
      throw new SAXException (e);
    }
    super.endElement (namespace_uri, local_name, q_name);
  }
}
