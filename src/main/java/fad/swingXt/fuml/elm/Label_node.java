/*
 * Builds a Swing_label from markup. on_connected sets the label text from the element's body
 * through createText. LabelRendererElement reuses the same method. init registers connectors for
 * wrapping, alignment, caption, control, mnemonic and icon. It also registers a child connector
 * that attaches a LabelRendererController to the label.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Entities;
import fad.markup.Connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Node_base;
import fad.markup.Processor;
import fad.swingXt.Swing_label;
import fad.swingXt.fuml.Grammar;
import fad.swingXt.markup.attribute.LabelAttributes;
import fad.swingXt.renderer.LabelRendererController;

import fusion.lang.Strings;

import ixrerix.XML_element;

public class Label_node extends Component_node_base
{
    public Label_node (XML_element elm, Mapper mapper, Processor processor)
    {
    	super (elm, mapper, processor);
    }

	@Override
	public Object instantiate ()
	{
		return new Swing_label ();
	}

	private static final boolean hasElementChildren (Node_base node)
	{
		// This returns true as soon as the element has at least one child element, without
		// counting the children.
		return node.node().element_iterator ().hasNext ();
	}
	
	@Override
	protected void on_connected (boolean created)
	{
		super.on_connected (created);
		
		Swing_label label = object ();
		
		String str = createText (this);
		
		// A null result means the body was empty, and the label text is left untouched.
		if (str != null) {
			label.setText (str);
		}
	}
	
	/**
	 * Returns null when the element's text is empty. When the element has no child nodes, the text
	 * is returned unchanged. Otherwise the inner markup is cut out of the serialized element.
	 */
	public final static String createText (Node_base node)
	{
		final XML_element e = node.node();
		
		String text = e.text ();
		final String local_name = e.getLocalName ();

		if (!"".equals (text))
		{
			// These are regular expressions, because String.split takes a regex. The [^<]* part
			// lets the start tag carry attributes.
			String start = Strings.join ("<", local_name, "[^<]*>"); // <label ...>
			String end   = Strings.join ("</", local_name, ">");     // </label>
			
			if (e.child_nodes().size () > 0) {
				
				// TODO: super ugly code for matching tags with exactly matching XML serialization
				text = e.serialize ().split (start)[1].split (end)[0]; 
				text = text.trim ().replace ("<br/>", "<br>");
				
				// Continuing the example, child elements and no leading <html> give
				// <html>Hi<b>x</b></html>. That result is returned without unescaping entities.
				if (hasElementChildren (node) && !text.startsWith ("<html>"))
					return "<html>".concat (text).concat ("</html>"); 

				// return String result with xml entities unescaped
		    
				return Entities.XML.unescape (text);
			}
		    else
		    	return text;
		}
	    else
	    	return null;
	}
	
	@Override
	public void init ()
	{
		super.init ();
		
		register_connector ("lineWrap", LabelAttributes.lineWrapConnector); // boolean
		
		// note! move these to container
		
		register_connector ("halign", LabelAttributes.horizontalAlignmentConnector); // LEADING | TRAILING | CENTER | LEFT | RIGHT
		register_connector ("valign", LabelAttributes.verticalAlignmentConnector); // TOP | BOTTOM | CENTER
		
		register_connector ("text", LabelAttributes.captionConnector);
		register_connector ("control", LabelAttributes.controlConnector);
		register_connector ("mnemonic", LabelAttributes.mnemonicConnector);
		register_connector ("icon", LabelAttributes.iconConnector);
		
		// This is a child-element connector keyed by the NiceDateTimeRenderer tag. The child
		// node's object must be a LabelRendererController.
		register_connector (Grammar.NiceDateTimeRenderer.tagname(), rendererConnector);
	}
	
	private static final Connector 
		rendererConnector = new Connector ()
	{
		@Override @SuppressWarnings("unchecked")
		public void connect (Node parent_node, Node child_node)
		{
			Swing_label label = (Swing_label) parent_node.object ();
			LabelRendererController ctlr = (LabelRendererController) child_node.object ();
			label.setRendererController (ctlr);
		}
	};
}
