/*
 * Builds a CompoundPredicate whose operator comes from the op attribute, with and used when that
 * attribute is empty. Each nested predicate or predicates child is added to it, so groups can nest
 * to any depth.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Node_base;
import fad.markup.Processor;
import fad.swingXt.binding.data.CompoundPredicate;
import fad.swingXt.binding.data.Predicate;
import fad.swingXt.fuml.Grammar;

import fusion.lang.Strings;

import ixrerix.XML_element;

public class PredicatesElement extends Node_base {
	public PredicatesElement(XML_element owner, Mapper mapper, Processor builder) {
		super(owner, mapper, builder);
	}

	@Override
	public Object instantiate() {

		String op = attr_val("op");
		if (Strings.isEmpty(op)) {
			op = "and";
		}
		return new CompoundPredicate(op);
	}

	@Override
	public void init() {
		register_connector(Grammar.predicates.tagname(), predicateConnector);
		register_connector(Grammar.predicate.tagname(), predicateConnector);
	}

	/**
	 * The child's object is cast to Predicate, so a nested predicates child must yield a
	 * CompoundPredicate that is also a Predicate.
	 */
	private static final Connector predicateConnector = new Connector() {
		@Override
		public void connect(Node parent, Node child) {
			CompoundPredicate cp = (CompoundPredicate) parent.object();
			Predicate pred = (Predicate) child.object();
			cp.add(pred);
		}
	};
}
