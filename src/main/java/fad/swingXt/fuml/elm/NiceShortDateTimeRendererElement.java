/*
 * Builds a label renderer controller for date-time values: each instantiation gets the shared
 * short nice date-time string converter and, when the element yields label text, that text as
 * well.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.renderer.FormatStringConverter;
import fad.swingXt.renderer.LabelRendererController;

import ixrerix.XML_element;

public class NiceShortDateTimeRendererElement extends Renderer_node_base {
	public NiceShortDateTimeRendererElement(XML_element owner, Mapper mapper,
			Processor builder) {
		super(owner, mapper, builder);
	}

	@Override
	public Object instantiate() {
		LabelRendererController labelRendererController = new LabelRendererController();
		
		labelRendererController.setStringConverter(FormatStringConverter.DATETIME_TO_SHORT_NICE_STRING_CONVERTER);
		// Label_node.createText may return null, and the controller's text is then left unset.
		String text = Label_node.createText(this) ;
		if (text != null)
		labelRendererController.setText(text);
		return labelRendererController;
	}
}
