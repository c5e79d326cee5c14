/*
 * Builds a Swing_hyperlink element and otherwise keeps Button_node's handling. instantiate applies
 * the optional underline attribute when the link is created.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Types;
import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.Swing_hyperlink;

import galteza.text.Strings;

import ixrerix.XML_element;

public class Link_node extends Button_node
{
    public Link_node (XML_element elm, Mapper mapper, Processor processor)
    {
    	super (elm, mapper, processor);
    }
    
    @Override
    public Object instantiate ()
    {
    	Swing_hyperlink link = new Swing_hyperlink ();

		// Missing and empty values are treated alike, and underline is then left at the
		// hyperlink's own default.
		String underline = Strings.nullToEmpty (attr_val ("underline"));
		if (!underline.isEmpty ())
			link.underline_enabled (Types.bool (underline));

    	return link;
    }
}
