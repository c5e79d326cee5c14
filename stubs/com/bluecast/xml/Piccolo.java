/*
 * Stand-in for the Piccolo XML parser's SAX driver (com.bluecast.xml.Piccolo), which is not served on
 * Maven Central: fad.util.SystemUtil names it as org.xml.sax.driver (and org.xml.sax.parser), so every
 * XMLReaderFactory.createXMLReader() of the program makes one. It is Xerces' SAX parser (on the class
 * path with eXist), as the JAXP factory beside it hands on to Xerces.
 */
package com.bluecast.xml;

public class Piccolo extends org.apache.xerces.parsers.SAXParser
{
}
