/*
 * Places Button, ComboBox, CheckBox, ToggleButton, Filler and Spacer children in a
 * ButtonBarPanel_classical. The panel's orientation and alignment come from the orient and align
 * attributes when it is created. Each child passes through one static connector, which adds a
 * filler, a spacer gap or the component itself. component_count and reset_layout read and clear
 * the panel's buttons, and every attribute is treated as a layout constraint.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Types;
import fad.markup.Connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.swingXt.fuml.Grammar;
import fad.swingXt.widget.ButtonBarPanel_classical;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

import ixrerix.XML_element;

public class Button_panel_node_classical extends Panel_node_base {
	public Button_panel_node_classical(XML_element self,
									   Mapper map,
									   Processor prc) {
		super(self, map, prc);
	}

	protected boolean is_attr_constrain(String a_name) {
		// Returns true for every name, so every attribute counts as a layout constraint.
		return true;
	}

	public JComponent instantiate() {
		String attr = attr_val("orient");
		String align = attr_val("align");

		// Any orient other than "vertical" (case-insensitive) gives a horizontal bar.
		return new ButtonBarPanel_classical(attr.equalsIgnoreCase("vertical") ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL, getAlign(align));
	}

	protected int component_count() {
		ButtonBarPanel_classical panel = (ButtonBarPanel_classical) object();
		Component[] components = panel.getButtons();
		// Counts the panel's buttons, or returns 0 when getButtons returns null.
		if (components != null)
			return components.length;
		return 0;
	}

	protected void reset_layout() {
		ButtonBarPanel_classical panel = (ButtonBarPanel_classical) object();
		panel.removeAllButtons();
	}

	public void init() {
		register_connector(Grammar.Button.tagname(), component_connector(), true);
		register_connector(Grammar.ComboBox.tagname(), component_connector(), true);
		register_connector(Grammar.CheckBox.tagname(), component_connector(), true);
		register_connector(Grammar.ToggleButton.tagname(), component_connector(), true);
		register_connector(Grammar.Filler.tagname(), component_connector(), true);
		register_connector(Grammar.Spacer.tagname(), component_connector(), true);
	}

	protected boolean use_min_width() {
		return true;
	}

	protected boolean use_min_height() {
		return true;
	}

	/**
	 * TOP and LEFT map to 1, BOTTOM and RIGHT map to 3, and any other value, including an empty
	 * one, falls back to 1.
	 */
	private int getAlign(String value) {

		if (value.equalsIgnoreCase("TOP") || value.equalsIgnoreCase("LEFT")) {
			return 1;
		} else if (value.equalsIgnoreCase("BOTTOM") || value.equalsIgnoreCase("RIGHT")) {
			return 3;
		}

		return 1;
	}


	protected Component_connector component_connector() {
		return component_connector;
	}

	private final static Component_connector
			component_connector = new Component_connector() {
		// Filler and Spacer nodes are matched first; all other children are cast to JComponent
		// by buttonConnector.
		protected void _connect(Node a_node, Node a_child) {
			ButtonBarPanel_classical panel = (ButtonBarPanel_classical) a_node.object();
			if (a_child instanceof Filler_node)
				panel.addFiller();
			else if (a_child instanceof Spacer_node)
				spacer_connector.connect(a_node, a_child);
			else
				buttonConnector.connect(a_node, a_child);
		}
	};

	private final static Connector buttonConnector = (a_node, a_child) -> {
		ButtonBarPanel_classical panel = (ButtonBarPanel_classical) a_node.object();
		JComponent button = (JComponent) a_child.object();

		// A true "fixed" attribute adds the component through addFixed instead of add.
		boolean fixed = Types.bool(a_child.attr_val("fixed"));
		if (fixed)
			panel.addFixed(button);
		else
			panel.add(button);
	};

	private final static Connector spacer_connector = (a_node, a_child) -> {
		ButtonBarPanel_classical panel = (ButtonBarPanel_classical) a_node.object();

		// "related" and "unrelated" choose the panel's own gap sizes; any other size is parsed by
		// Types.decodeInt as an explicit gap.
		String size = a_child.attr_val("size");
		if ("related".equalsIgnoreCase(size)) {
			panel.addGap();
		} else if ("unrelated".equalsIgnoreCase(size)) {
			panel.addUnrelatedGap();
		} else {
			int i = Types.decodeInt(size);
			panel.addGap(i);
		}
	};


}
