/*
 * Creates a Trade_data_model for the element's relation attribute. init is empty, so no connectors
 * are registered and the base init does not run.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Node_base;
import fad.markup.Processor;
import fad.swingXt.binding.data.Trade_data_model;

import ixrerix.XML_element;

@SuppressWarnings("unused") public class Trade_data_model_markup_node extends Node_base {

	public Trade_data_model_markup_node(XML_element node, Mapper mapper, Processor processor) { super(node, mapper, processor); }

	@Override public Object instantiate() {
		final String relation = this.attr_val("relation");

		return new Trade_data_model(relation);
	}

	@Override public void init() { }
}
