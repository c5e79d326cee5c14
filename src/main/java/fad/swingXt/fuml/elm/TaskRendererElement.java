/*
 * Renderer markup node that creates a TaskProgressRenderer and passes it the element's id
 * attribute, so the renderer is tied to that identifier.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.renderer.TaskProgressRenderer;

import ixrerix.XML_element;

@SuppressWarnings("unused") public class TaskRendererElement extends Renderer_node_base {

	public TaskRendererElement(XML_element node, Mapper mapper, Processor processor) { super(node, mapper, processor); }

	@Override public Object instantiate() {
		final String id = this.attr_val("id");
		return new TaskProgressRenderer(id);
	}
}
