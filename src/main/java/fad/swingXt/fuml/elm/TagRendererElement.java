/*
 * Renderer markup node whose object is a new TagRendererController, with all attribute handling
 * left to Renderer_node_base.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.renderer.TagRendererController;

import ixrerix.XML_element;

@SuppressWarnings("unused") public class TagRendererElement extends Renderer_node_base {

	public TagRendererElement(XML_element node, Mapper mapper, Processor processor) { super(node, mapper, processor); }

	@Override public Object instantiate() {
		return new TagRendererController();
	}
}
