/*
 * Stand-in for the Piccolo XML parser's JAXP factory (com.bluecast.xml.JAXPSAXParserFactory),
 * which is not served on Maven Central. It hands every call on to the JDK's own SAX parser
 * factory.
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
	private final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException
	{
		jdk.setNamespaceAware(isNamespaceAware());
		jdk.setValidating(isValidating());
		return jdk.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value)
		throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException
	{
		jdk.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name)
		throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException
	{
		return jdk.getFeature(name);
	}
}
