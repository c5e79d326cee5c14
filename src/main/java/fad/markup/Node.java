/*
 * Contract for a markup node that wraps one XML element, lazily yields the object built from it,
 * and accepts connectors for its child elements and attributes.
 */
package fad.markup;

import java.util.List;

import ixrerix.XML_element;

public interface Node
{
	<T> T object();

	Node node_by_id(String id);

	XML_element node();

	XML_element root();

	List<XML_element> child_nodes();

	String attr_val(String name);

	/**
	 * Регистрация процессора для поля
	 *
	 * @param name возможно пустая строка
	 */
	void register_connector(String name, Connector connector);

	void register_connector(String name, Attr_connector connector);

	Processor processor();

	default void dispose() {}
}
