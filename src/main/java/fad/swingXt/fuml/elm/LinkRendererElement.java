/*
 * Builds a LinkRendererController with a blue default foreground. init walks the nested action
 * elements and attaches each one, either as the single click action or as an extra action.
 * on_connected applies a non-empty text attribute.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.swingXt.action.Swing_action;
import fad.swingXt.fuml.Grammar;
import fad.swingXt.renderer.LinkRendererController;

import java.awt.Color;
import java.util.List;

import ixrerix.XML_element;
import ixrerix.XML_node;

public class LinkRendererElement extends Renderer_node_base
{
    public LinkRendererElement (XML_element elm, Mapper mapper, Processor processor)
    {
    	super (elm, mapper, processor);
    }

	@Override
	public Object instantiate ()
	{
		LinkRendererController ctlr = new LinkRendererController ();
		ctlr.setForeground (Color.blue);
		return ctlr;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void init ()
	{
		super.init ();

		// connect action elements; those flagged with @LinkRenderer.ClickAction become the click action

		List<XML_node> elms = (List) nodes (Grammar.Action.tagname ());

		// The null check covers a nodes lookup that finds nothing. An empty list just skips the
		// loop.
		if (elms != null) {
			for (XML_node n : elms) {

				// Only actions whose LinkRenderer.ClickAction attribute evaluates true become the
				// click action. Every other action is added to the list instead.
				Boolean flag = n.xpath_bool ("@LinkRenderer.ClickAction"); // TODO: what if there is no namespace prefix???

				Node action_node = processor ().node ((XML_element) n);

				// Each flagged action calls setClickAction, so when several are flagged the last
				// one connected is the one left set.
				if (flag)
				     clickActionConnector.connect (this, action_node);
				else actionConnector.connect (this, action_node);
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void on_connected (boolean created)
	{
		super.on_connected (created);
		
		LinkRendererController lrc = (LinkRendererController) object ();
		
		// text = ...
		
		String text = attr_val ("text");		
		
		if (text.length () > 0)
			lrc.setText (text);
	}

	final static private Connector 
			actionConnector = new Connector ()
	{
		@SuppressWarnings("unchecked")
		@Override
		public void connect (Node parent_node, Node child_node)
		{
			LinkRendererController lrc = (LinkRendererController) parent_node.object ();
			Swing_action action = (Swing_action) child_node.object ();
			// addAction accumulates actions, while setClickAction below sets a single one.
			lrc.addAction (action);
		}
	},
			clickActionConnector = new Connector ()
	{
		@SuppressWarnings("unchecked")
		@Override
		public void connect (Node parent_node, Node child_node)
		{
			LinkRendererController lrc = (LinkRendererController) parent_node.object ();
			Swing_action action = (Swing_action) child_node.object ();
			lrc.setClickAction (action);
		}
	};
}
