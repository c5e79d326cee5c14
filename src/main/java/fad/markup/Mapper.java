/*
 * Binds one XML tag name to the Node_base class that Processor constructs for it and to the class
 * of object that node creates. The namespace is stored here, but Processor looks mappers up by tag
 * name alone.
 */
package fad.markup;

import ixrerix.XML_element;

public class Mapper
{
	private final String elementName;
	private final Class implClass;
	private final Class objClass;
	private final String namespace;

	public Mapper(String elementName, Class implClass, Class objClass)
	{
		this(null, elementName, implClass, objClass);
	}

	public Mapper(String namespace, String elementName, Class implClass, Class objClass)
	{
		this.namespace = namespace;
		this.elementName = elementName;
		this.implClass = implClass;
		this.objClass = objClass;
	}

	public String getNamespace()
	{
		return namespace;
	}

	/**
	 * Returns the same class for any element, including null.
	 */
	public Class getImplementationClass(XML_element xml_element)
	{
		return implClass;
	}

	/**
	 * определяет класс свойств
	 *
	 * @return <code>Class</code> свойств
	 */
	public Class getObjectClass()
	{
		return objClass;
	}

	public String tagname()
	{
		return elementName;
	}
}
