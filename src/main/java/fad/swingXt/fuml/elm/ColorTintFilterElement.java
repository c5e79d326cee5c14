/*
 * Creates a color tint image filter from two attributes: color, decoded as a Color, and value,
 * decoded as a float, both passed to the ColorTintFilter constructor.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Types;
import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.decorator.filter.ColorTintFilter;

import java.awt.Color;

import ixrerix.XML_element;

public class ColorTintFilterElement extends ImageFilterElement {

	public ColorTintFilterElement(XML_element element, Mapper mapper,
			Processor processor) {
		super(element, mapper, processor);
	}
	
	public Object instantiate() {
		Color color = Types.decodeColor(attr_val("color"));
		float value = Types.decodeFloat(attr_val("value"));
		return new ColorTintFilter(color, value);
	}

}
