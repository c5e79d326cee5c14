/*
 * Creates a text pane. With a path attribute it is a Swing_web_editor_pane; otherwise it is a
 * read-only HTML editor pane styled as a label. After connection, the markup inside the element is
 * cut out of its serialized form and set as HTML text.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.Swing;
import fad.swingXt.Swing_editor_pane;
import fad.swingXt.Swing_web_editor_pane;
import fad.swingXt.fuml.Grammar;

import javax.swing.JEditorPane;
import javax.swing.ToolTipManager;

import ixrerix.XML_element;

@SuppressWarnings("unused") public class Textpanel_node extends Component_node_base {

	public Textpanel_node(XML_element node, Mapper mapper, Processor processor) { super(node, mapper, processor); }

	@Override public Object instantiate() {
		// A pane bound to an element (path) edits that element's formatted text (Editor_binding).
		if(!attr_val("path").isEmpty()) return new Swing_web_editor_pane();
		final JEditorPane comp = new Swing_editor_pane("text/html", "");
		comp.setEditable(false);

		Swing.textComponentAsLabel(comp);

		// The one-minute dismiss delay is set on the shared ToolTipManager, so it affects every
		// tooltip in the application, not only this pane.
		ToolTipManager.sharedInstance().setDismissDelay(60000);

		return comp;
	}

	@Override protected void on_connected(boolean created) {
		super.on_connected(created);
		final XML_element node = node();
		if(node.has_child_nodes()) {
			// For a tag T, serializing <T a="1"> <b>Hi</b> </T> and splitting at the opening and
			// closing tags leaves "<b>Hi</b>", which then becomes "<html><b>Hi</b></html>".
			String txt = node.serialize().split("<" + Grammar.TextPane.tagname() + "[^<]*>")[1].split("</" + Grammar.TextPane.tagname() + ">")[0].trim();
			if(!txt.startsWith("<html>")) {
				txt = "<html>" + txt + "</html>";
			}
			((JEditorPane) this.object()).setText(txt);
		}
	}
}
