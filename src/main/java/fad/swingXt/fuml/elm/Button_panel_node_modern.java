/*
 * Builds a button bar panel from a markup element. instantiate reads the orient and align
 * attributes to create the panel, and init registers one shared connector for each allowed child
 * tag. That connector sends each child, by its kind, to a filler, spacer or button call on the
 * panel. component_count and reset_layout work on the panel's button list, and every attribute
 * name counts as a constraint.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Types;
import fad.markup.Connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.swingXt.fuml.Grammar;
import fad.swingXt.widget.ButtonBarPanel_modern;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

import ixrerix.XML_element;

public class Button_panel_node_modern extends Panel_node_base {

	public Button_panel_node_modern(XML_element element, Mapper mapper, Processor processor) {
		super(element, mapper, processor);
	}
	
	protected boolean is_attr_constrain(String name) {
		return true;
	}
	
	public JComponent instantiate() {
		// Any orient other than "vertical" in any case, such as "horizontal", a typo or an empty
		// value, gives a horizontal bar.
		String orient = attr_val("orient");
		String align  = attr_val("align");
		// orientation: 1 = vertical, 0 = horizontal
		return new ButtonBarPanel_modern(orient.equalsIgnoreCase("vertical") ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL, getAlign(align));
	}
	
	protected int component_count() {
		// The count comes from the panel's button array; a null array counts as zero instead of
		// failing.
		Component[] components = ((ButtonBarPanel_modern)object()).getButtons();
		if(components != null) return components.length;
		return 0;
	}
	
	/**
	 * Empties the existing panel through removeAllButtons rather than creating a new one.
	 */
	protected void reset_layout() {
		((ButtonBarPanel_modern)object()).removeAllButtons();
	}
	
	public void init() {

		// All six child tags share one connector that decides per child what to add, so a new
		// child kind needs both a registration here and a branch in _connect.
		register_connector(Grammar.Button.tagname(),    component_connector(), true);
		register_connector(Grammar.ComboBox.tagname(),  component_connector(), true);
		register_connector(Grammar.CheckBox.tagname(),  component_connector(), true);
		register_connector(Grammar.ToggleButton.tagname(), component_connector(), true);
		register_connector(Grammar.Filler.tagname(),    component_connector(), true);
		register_connector(Grammar.Spacer.tagname(),    component_connector(), true);

	}
	
	protected boolean use_min_width() {
		return true;
	}

	protected boolean use_min_height() {
		return true;
	}
	
	// alignment: 1 = top/left (default), 3 = bottom/right
	private int getAlign(String align) {
		// Case is ignored, so "right" gives 3 and "center" or any other word falls back to 1, the
		// same as top/left.
		if(align.equalsIgnoreCase("TOP") || align.equalsIgnoreCase("LEFT")) return 1;
		else if(align.equalsIgnoreCase("BOTTOM") || align.equalsIgnoreCase("RIGHT")) return 3;
		else return 1;
	}
	
	protected Container_node_base.Component_connector    component_connector() {
		return component_connector;
	}

	private static final Container_node_base.Component_connector component_connector = new Container_node_base.Component_connector() {
		// Filler and Spacer children are matched first, because the button connector casts the
		// child object to JComponent.
		protected void _connect(Node parent, Node child) {
			// The parent's object must be the ButtonBarPanel_modern made by instantiate, or this
			// cast fails.
			ButtonBarPanel_modern panel = (ButtonBarPanel_modern)parent.object();
			if(child instanceof Filler_node) panel.addFiller();
			else if(child instanceof Spacer_node) spacer_connector.connect(parent, child);
			else buttonConnector.connect(parent, child);
		}
	};

	
	private static final Connector buttonConnector = (parent, child) -> {
		ButtonBarPanel_modern panel = (ButtonBarPanel_modern)parent.object();
		// A true "fixed" attribute sends the component to addFixed, and any other value sends it
		// to add.
		JComponent button  = (JComponent)child.object();
		
		if(Types.bool(child.attr_val("fixed"))) {
			panel.addFixed(button);
		}else {
			panel.add(button);
		}

	};

	
	private static final Connector spacer_connector = (parent, child) -> {
		ButtonBarPanel_modern panel = (ButtonBarPanel_modern)parent.object();
		// The size is "related" or "unrelated" in any case, or otherwise a number decoded as an
		// int; for example, size="8" calls addGap(8).
		String size = child.attr_val("size");
		if("related".equalsIgnoreCase(size)) {
			panel.addGap();
		}else if("unrelated".equalsIgnoreCase(size)){
			panel.addUnrelatedGap();
		}else {
			panel.addGap(Types.decodeInt(size));
		}
	};
	
}
