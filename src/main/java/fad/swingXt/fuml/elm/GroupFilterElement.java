/*
 * Turns a grouping filter element into a GroupByFilter. MinFilter and MaxFilter child elements
 * share one connector, which appends each child's Filter to the parent GroupByFilter through
 * addChildFilter.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.swingXt.filter.Filter;
import fad.swingXt.filter.GroupByFilter;
import fad.swingXt.fuml.Grammar;

import ixrerix.XML_element;

/**
 * grouping Filter
 */
public class GroupFilterElement extends Filter_node{

	public GroupFilterElement(XML_element el, Mapper ui_gen, Processor proc) {
		super(el, ui_gen, proc);
		
	}

	@Override
	public Object instantiate() {
		return new GroupByFilter();
	}

	@Override
	public void init() {
		super.init();
		
		register_connector(Grammar.MinFilter.tagname(), childFilterConnector);
		register_connector(Grammar.MaxFilter.tagname(), childFilterConnector);
	}
	
	/**
	 * Static and stateless, so one instance serves both tags and every element. The casts expect a
	 * GroupByFilter parent and a Filter child.
	 */
	private static final Connector childFilterConnector = new Connector(){

		@Override
		public void connect(Node parent_node, Node child_node) {
			
			GroupByFilter parent = (GroupByFilter)parent_node.object();
			Filter child = (Filter)child_node.object();
			
			parent.addChildFilter( (Filter)child_node.object() );
			
			
		}
	};
	
}
