/*
 * Base node for image filter elements such as HSBFilterElement; it registers no attribute
 * connectors.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Node_base;
import fad.markup.Processor;

import ixrerix.XML_element;

public class ImageFilterElement extends Node_base{
	
	public ImageFilterElement(XML_element el, Mapper ui_gen, Processor proc) {
		super(el, ui_gen, proc);
	}
	
	@Override
	public void init(){
	}

}
