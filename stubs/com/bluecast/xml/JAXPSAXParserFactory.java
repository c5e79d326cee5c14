/*
 * Stand-in for the Piccolo XML parser's JAXP factory (com.bluecast.xml.JAXPSAXParserFactory),
 * which is not served on Maven Central. It hands every call on to Xerces' SAX parser factory
 * (on the class path with eXist, whose catalog resolver needs a Xerces parser).
 */
package com.bluecast.xml;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class JAXPSAXParserFactory extends SAXParserFactory
{
	private final SAXParserFactory xerces = new org.apache.xerces.jaxp.SAXParserFactoryImpl();

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException
	{
		xerces.setNamespaceAware(isNamespaceAware());
		xerces.setValidating(isValidating());
		return xerces.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value)
		throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException
	{
		xerces.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name)
		throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException
	{
		return xerces.getFeature(name);
	}
}
