/*
 * Creates a Swing LineBorder from the color and thickness attributes. Both values are read once in
 * instantiate. The empty init registers no connectors, so these two attributes are not wired to
 * anything after creation.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Types;
import fad.markup.Mapper;
import fad.markup.Node_base;
import fad.markup.Processor;

import java.awt.Color;

import javax.swing.border.LineBorder;

import ixrerix.XML_element;

/**
 * Creates a {@link LineBorder} from the 'color' and 'thickness' attributes.
 */
public class Line_border_node extends Node_base
{
	public Line_border_node (XML_element elm, Mapper mapper, Processor processor)
	{
		super (elm, mapper, processor);
	}

    @Override
    public Object instantiate () 
    {
    	Color color = Types.decodeColor (attr_val ("color"));
    	// decodeNumber can return any Number type, and intValue converts it to the int pixel
    	// thickness that LineBorder takes.
    	int thickness = Types.decodeNumber (attr_val ("thickness")).intValue ();
    	return new LineBorder (color, thickness);
    }
    
    public void init ()
    {
    }
}
