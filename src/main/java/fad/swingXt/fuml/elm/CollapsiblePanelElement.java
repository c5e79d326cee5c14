/*
 * Creates an animated collapsible pane with a border layout. It starts collapsed when the default
 * attribute is true, and expanded when that attribute is false or absent.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Types;
import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.INCollapsiblePane;

import java.awt.BorderLayout;

import javax.swing.JComponent;

import ixrerix.XML_element;

public class CollapsiblePanelElement extends Panel_node_base {
	
	public CollapsiblePanelElement(XML_element element, Mapper mapper, Processor processor) {
		super(element, mapper, processor);
	}

	public JComponent instantiate() {
		Boolean  defaul   = Types.bool(attr_val("default"), false);
		INCollapsiblePane panel = new INCollapsiblePane();
		panel.setCollapsed(defaul);
		panel.setAnimated(true);
		panel.setLayout(new BorderLayout(0, 0));

		return panel;
	}
}
