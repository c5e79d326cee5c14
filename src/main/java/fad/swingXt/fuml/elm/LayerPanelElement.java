/*
 * Wraps a child component in an InLayer panel. instantiate creates the InLayer. The overridden
 * component connector passes each connected child component to the layer through setView, instead
 * of adding it to a container.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.swingXt.InLayer;

import java.awt.Component;

import ixrerix.XML_element;

/**
 * A panel that shows its child component as the view of a layer.
 */
public class LayerPanelElement extends Panel_node_base
{
	public LayerPanelElement (XML_element elm, Mapper mapper, Processor processor)
	{
		super (elm, mapper, processor);
	}

	@Override
	public InLayer<?> instantiate ()
	{
		return new InLayer ();
	}
	
	@Override
	protected Component_connector component_connector ()
	{
		return new Component_connector ()
		{
			@Override
			protected void _connect (Node parent_node, Node child_node)
			{
				// The parent's object is the InLayer created by instantiate, and the child's
				// object must be a java.awt.Component.
				InLayer layer = (InLayer) parent_node.object ();
				Component view = (Component) child_node.object ();				
				layer.setView (view);
			}
		};
	}
}
