/*
 * Builds a single Predicate from the op and fieldName attributes and the element's text, which is
 * XML-escaped before use; init registers no connectors, so child elements are not attached.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Entities;
import fad.markup.Mapper;
import fad.markup.Node_base;
import fad.markup.Processor;
import fad.swingXt.binding.data.Predicate;

import ixrerix.XML_element;

public class PredicateElement extends Node_base {

	public PredicateElement(XML_element owner, Mapper mapper, Processor builder) {
		super(owner, mapper, builder);
	}

	@Override
	public Object instantiate() {
		String op = attr_val("op");

		String fieldName = attr_val("fieldName");
		String value = node().text();
		value = Entities.XML.escape(value);

		return new Predicate(fieldName, op, value);
	}

	@Override
	public void init() {
	}

}
