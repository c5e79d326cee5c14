/*
 * Builds a LabelRendererController for label-style rendering. instantiate seeds the text from the
 * element's content using Label_node.createText. on_connected then applies the text, align and
 * foreground attributes. Because on_connected runs after instantiate, a non-empty text attribute
 * overrides the content text.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Types;
import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.renderer.LabelRendererController;

import fusion.lang.Strings;

import ixrerix.XML_element;

public class LabelRendererElement extends Renderer_node_base
{
    public LabelRendererElement (XML_element elm, Mapper mapper, Processor processor)
    {
    	super (elm, mapper, processor);
    }

	@Override
	public Object instantiate ()
	{
		LabelRendererController ctlr = new LabelRendererController ();
		
		// get text from element content
		
		String textA = Label_node.createText (this);
		// createText returns null for an empty element, and in that case the controller keeps its
		// own default text.
		if (textA != null)
			ctlr.setText (textA);
		
		return ctlr;
	}

	@Override 
	public void on_connected (boolean created)
	{
		LabelRendererController lrc = (LabelRendererController) object ();
		
		// text = ...
		String 
			textA = attr_val ("text");
		
		if (!Strings.isEmpty (textA))
			lrc.setText (textA);
		
		// align = ...
		String 
			align = attr_val ("align");
		
		// Empty align or foreground values are skipped, so those properties stay at the
		// controller's defaults.
		if (align.length() > 0)
			lrc.setHorizontalAlignment (Types.decodeConstant (align));

		// foreground = ...
		String 
			fore = attr_val ("foreground");
		
		if (fore.length() > 0)
			lrc.setForeground (Types.decodeColor (fore));
	}
}
