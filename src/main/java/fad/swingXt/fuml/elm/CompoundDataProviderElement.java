/*
 * Creates a CompoundDataModel and adds to it the Data_model produced by each Query, FetchRequest,
 * XmlDataProvider or XmlData child element, via the connectors registered in init.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Node_base;
import fad.markup.Processor;
import fad.swingXt.binding.data.CompoundDataModel;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.fuml.Grammar;

import ixrerix.XML_element;

public class CompoundDataProviderElement extends Node_base {


	public CompoundDataProviderElement(XML_element node, Mapper mapper, Processor processor) {
		super(node, mapper, processor);
	}


	public Object instantiate() {
		return new CompoundDataModel();
	}


	public void init() {
		register_connector(Grammar.QueryDataProvider.tagname(), dataModelConnector);
		register_connector(Grammar.FetchRequestDataProvider.tagname(), dataModelConnector);
		register_connector(Grammar.XmlDataProvider.tagname(), dataModelConnector);
		register_connector(Grammar.XmlData.tagname(), dataModelConnector);
	}


	/**
	 * Each connected child's object must be a Data_model; it is added to this node's
	 * CompoundDataModel.
	 */
	private static final Connector dataModelConnector = new Connector() {
		public void connect(Node derivate, Node value) {
			CompoundDataModel model = (CompoundDataModel) derivate.object();
			model.add((Data_model) value.object());
		}
	};


}
