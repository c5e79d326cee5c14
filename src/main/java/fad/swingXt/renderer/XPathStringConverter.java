/*
 * Converts a Document value into the result of querying it with the path given at construction;
 * any other value, including null, yields null.
 */
package fad.swingXt.renderer;

import fad.xml.dom.Document;

public class XPathStringConverter implements StringConverter
{

	/**
	 * Set once by the constructor and passed unchanged to every query.
	 */
	String path;

	public XPathStringConverter(String path)
	{
		this.path = path;
	} // XPathStringConverter

	@Override
	public String getStringValue(Object obj)
	{
		if (obj instanceof Document)
			return ((Document) obj).queryValue(path);
		return null;
	} // getStringValue
} // XPathStringConverter
