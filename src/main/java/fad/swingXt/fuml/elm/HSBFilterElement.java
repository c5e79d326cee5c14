/*
 * Creates an HSBFilter from the hue, saturation and brightness attributes, decoded as floats by
 * Types.decodeFloat. The values are read once, when the object is instantiated.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Types;
import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.decorator.filter.HSBFilter;

import ixrerix.XML_element;

/**
 * HSB based filter
 */
public class HSBFilterElement extends ImageFilterElement {
	
	public HSBFilterElement(XML_element el, Mapper ui_gen, Processor proc) {
		super(el, ui_gen, proc);
	}
	
	@Override
	public Object instantiate() {
		
		float hue = Types.decodeFloat( attr_val("hue") );
		float saturation =  Types.decodeFloat( attr_val("saturation") );
		float brightness =  Types.decodeFloat( attr_val("brightness") );
		
		return new HSBFilter(hue, saturation, brightness);
	}

}
