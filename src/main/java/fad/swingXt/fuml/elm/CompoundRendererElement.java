/*
 * Builds a CompoundRendererController from the RendererController objects of those child elements
 * whose nodes are renderer nodes.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.swingXt.renderer.CompoundRendererController;
import fad.swingXt.renderer.RendererController;

import java.util.ArrayList;
import java.util.List;

import ixrerix.XML_element;

public class CompoundRendererElement extends Renderer_node_base {


	public CompoundRendererElement(XML_element node, Mapper mapper, Processor processor) {
		super(node, mapper, processor);
	}


	public Object instantiate() {
		List controllers = new ArrayList();

		for (XML_element node : child_nodes()) {
			Node controller = processor().node(node);
			// Children whose nodes are not Renderer_node_base instances are skipped, so they add
			// no controller.
			if (controller instanceof Renderer_node_base) {
				controllers.add((RendererController) controller.object());
			}
		}

		return new CompoundRendererController(controllers);
	}


}
