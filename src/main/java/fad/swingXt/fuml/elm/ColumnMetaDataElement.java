/*
 * Turns a column markup element into a Meta_data description. instantiate decodes the type
 * attribute into a Meta_data and copies onto it the name, path, caption, formats, display hints,
 * sortability and default value. Nested column elements are attached as children through the
 * connector registered in init, which also sets the parent's element class to Object[].
 */
package fad.swingXt.fuml.elm;

import fad.lang.Types;
import fad.markup.Connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Node_base;
import fad.markup.Processor;
import fad.swingXt.binding.data.Converters;
import fad.swingXt.binding.data.Meta_data;
import fad.swingXt.fuml.Grammar;

import ixrerix.XML_element;

public class ColumnMetaDataElement extends Node_base {

	public ColumnMetaDataElement(XML_element element, Mapper mapper, Processor processor) {
		super(element, mapper, processor);
	}

	public Object instantiate() {
		Meta_data meta_data = Types.decodeMetaData(attr_val("type"));
        meta_data.setName(attr_val("fieldName"));
        meta_data.setPath(attr_val("path"));
        meta_data.setCaption(attr_val("caption"));
		
		String prototype = attr_val("prototype");
		// Optional attributes are applied only when they are non-empty, so an absent one leaves
		// the value that decodeMetaData produced.
		if(prototype != null && prototype.length() > 0) {
			meta_data.setPrototypeValue(prototype);
		}
		
		String decode = attr_val("decode");
		if(decode.length() > 0) {
			meta_data.setDecodeFormat(decode);
		}		
		String encode = attr_val("encode");
		if(encode.length() > 0) {
			meta_data.setEncodeFormat(encode);
		}
		
		String width = attr_val("width");
		if(width.length() > 0) {
			meta_data.getDisplayHint().displayWidth    = Types.decodeInt(width);
		}
		
		String maxWidth = attr_val("maxWidth");
		if(maxWidth.length() > 0) {
			meta_data.getDisplayHint().displayMaxWidth = Types.decodeInt(maxWidth);
		}
		
		String visible = attr_val("visible");
		// visible and sortable default to true when they are empty, so a column is shown and
		// sortable unless its attribute says otherwise.
		if(visible.length() == 0) visible = "true";
		meta_data.getDisplayHint().defaultVisible  = Types.bool(visible);
		
		String sortable = attr_val("sortable");
		if(sortable.length() == 0) sortable = "true";
		meta_data.setSortable(Types.bool(sortable));
		
		String halign = attr_val("halign");
		if(halign.length() > 0) {
			// halign is upper-cased before Align.valueOf, so any case is accepted, but a name that
			// matches no Align constant makes valueOf throw IllegalArgumentException.
			meta_data.getDisplayHint().halign          = Meta_data.DisplayHint.Align.valueOf(halign.toUpperCase()); 
		}

		String defaultValue = attr_val("defaultValue");
		if(defaultValue.length() > 0) {
			meta_data.setDefaultValue(defaultValue);
		}
		
		return meta_data;
	}
	
	public void init(){
		register_connector(Grammar.ColumnMetaData.tagname(), metaDataConnector);
	}
	

	private static final Connector converterConnector = new Container_node_base.Component_connector() {
		protected void _connect(Node parent, Node child) {
			Meta_data meta_data = (Meta_data)parent.object();
			meta_data.setConverter((Converters.Converter)child.object());
		}
	};
	
	
	private static final Connector metaDataConnector = new Container_node_base.Component_connector() {
		protected void _connect(Node parent, Node child) {
			Meta_data meta_data = (Meta_data)parent.object();
			// Any column with at least one nested column gets Object[] as its element class before
			// each child is added.
			meta_data.setElementClass(Object[].class);
			meta_data.addChildren((Meta_data)child.object());
		}
	};

}
