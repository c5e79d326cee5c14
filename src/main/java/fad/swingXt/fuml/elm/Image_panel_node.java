/*
 * Builds a Swing_image_panel from markup and can make it clickable. on_connected looks for a
 * nested compound action first and a single action second, then wires whichever it finds through
 * actionConnector. That connector adds a mouse listener to the panel. The listener shows a hand
 * cursor on hover and dispatches the action's command when the left button clicks. init registers
 * the image, style, data and url attribute connectors.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.swingXt.Swing_image_panel;
import fad.swingXt.action.Action_dispatcher;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.fuml.Grammar;
import fad.swingXt.fuml.attr.ImagePanelAttributes;
import fad.util.Assert;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import ixrerix.XML_element;

public class Image_panel_node extends Component_node_base
{
    public Image_panel_node (XML_element elm, Mapper mapper, Processor processor)
    {
    	super (elm, mapper, processor);
    }

	@Override
	public Object instantiate ()
	{
		return new Swing_image_panel ();
	}
	
	/**
	 * Both minimum-size hooks answer true for every image panel.
	 */
	protected boolean use_min_width ()
	{
		return true;
	}
	
	protected boolean use_min_height ()
	{
		return true;
	}	
	
	@SuppressWarnings("unchecked")
	@Override
	public void on_connected (boolean created)
	{
		super.on_connected (created);
	
		// The single-action lookup runs only when no compound action exists. At most one action is
		// ever connected, and the compound one wins when both are present.
		XML_element 
			e_action = (XML_element) node (Grammar.CompoundAction.tagname ()),
			e_single = e_action == null ? (XML_element) node (Grammar.Action.tagname ()) : null;

		if (e_action != null) {
			Node action_node = processor ().node (e_action);
			actionConnector.connect (this, action_node);
		}
		
		else
		if (e_single != null) {
			Node action_node = processor ().node (e_single);
			actionConnector.connect (this, action_node);
		}
	}
	
	final static private Connector 
			actionConnector = (node, act_node) -> {

		final Swing_image_panel panel = (Swing_image_panel) node.object ();
		
		final Swing_action_base action = (Swing_action_base) act_node.object ();
		// The command and the defaults map are captured once, at connect time, and are reused for
		// every click.
		final String cmd = action.getActionCommand ();
		final Map defaults = action.getDefaults ();

		panel.addMouseListener (new MouseAdapter () {
			public void mouseEntered (MouseEvent e)
			{
				panel.setCursor (Cursor.getPredefinedCursor (Cursor.HAND_CURSOR));
			}

			public void mouseClicked (MouseEvent e)
			{
				if (SwingUtilities.isLeftMouseButton(e)) {
					// Each click gets a fresh map filled from the defaults. Changes the dispatcher
					// makes to args therefore never reach the shared defaults.
					Map args = new HashMap<> ();
					args.putAll (defaults); // add static param settings

					// the panel is passed as the sender of the action
					try { Action_dispatcher.getInstance ().execute (cmd, args, panel); }
					catch (Throwable t) {
						// Any Throwable from the dispatch is handed to Assert.debug and is not
						// rethrown into the Swing event handler.
						Assert.debug (t);
					}
				}
			}
		});
	}; 
	
	@Override
	public void init ()
	{
		super.init ();
		
		register_connector ("image", ImagePanelAttributes.imageConnector);
		register_connector ("style", ImagePanelAttributes.styleConnector);
		register_connector ("data", ImagePanelAttributes.dataConnector);
		register_connector ("url", ImagePanelAttributes.urlConnector);
	}
}
