/*
 * Builds a Swing check box from a markup element and adds check-box attributes and an action child
 * to what the button node handles. instantiate scans the child elements to decide whether the
 * caption is HTML, cuts the raw inner markup out of the serialized element and sets the initial
 * selected state. init adds connectors for the caption, alignment, images, text position,
 * selection, group and action.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Entities;
import fad.lang.Types;
import fad.markup.Connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.swingXt.Swing_check_box;
import fad.swingXt.fuml.Grammar;
import fad.swingXt.fuml.attr.CheckBoxAttributes;

import java.util.List;

import javax.swing.Action;
import javax.swing.JCheckBox;

import ixrerix.XML_element;

public class Checkbox_node extends Button_node {

	public Checkbox_node(XML_element element, Mapper mapper, Processor processor) {
		super(element, mapper, processor);
	}

	public Object instantiate() {
		JCheckBox checkbox = new Swing_check_box();
		checkbox.setOpaque(false);
		
		XML_element element = node();
		List children = element.child_nodes();
		
		boolean is_text_only = true;
		boolean is_html = false;
		// A child element other than property marks the content as HTML; text and property
		// children alone keep it text-only.
		for(int i=0; i<children.size();i++) {
			if( children.get(i) instanceof XML_element) {
				XML_element child_element = (XML_element)children.get(i);
				if( !"property".equalsIgnoreCase(child_element.getLocalName())) {
					is_text_only = false;
					is_html = true;
					break;
				}
			}
		}
		
		// The first split removes everything up to the end of the opening tag and the second cuts
		// at the closing tag. For example, <tag a="x">Hi <b>you</b></tag> yields "Hi <b>you</b>".
		String content = element.serialize().split("<"+Grammar.CheckBox.tagname()+"[^<]*>", -1)[1].split("</"+Grammar.CheckBox.tagname()+">", -1)[0];
		if( !is_text_only ) {
			String caption ="";
			if(is_html) {
				// Content that already starts with <html> is used as it is, and any other content
				// is wrapped; <br/> is then rewritten as <br> for Swing's HTML rendering.
				caption = content.startsWith("<html>") ? content : "<html>" + content + "</html>";
				caption = caption.replace("<br/>", "<br>");
			}else {
				caption = Entities.XML.unescape(element.text());
			}
			
			checkbox.setText(caption);
		}

		// false is the fallback passed to Types.bool for the selected attribute.
		checkbox.setSelected(Types.bool(attr_val("selected"), false));
		checkbox.setRolloverEnabled(true);		
		return checkbox;
	}
	
	public void init() {
		// Calling super.init keeps the registrations inherited from Button_node before the
		// check-box entries are added.
		super.init();
		
		register_connector("text", CheckBoxAttributes.captionConnector);
		register_connector("halign", CheckBoxAttributes.horizontalAlignConnector);
		register_connector("valign", CheckBoxAttributes.verticalAlignConnector);
		register_connector("image", CheckBoxAttributes.imageConnector);
		register_connector("rolloverImage", CheckBoxAttributes.rolloverImageConnector);
		register_connector("selectedImage", CheckBoxAttributes.selectedImageConnector);
		register_connector("vTextPos", CheckBoxAttributes.vTextPos);
		register_connector("hTextPos", CheckBoxAttributes.hTextPos);
		register_connector("selected", CheckBoxAttributes.selected);
		register_connector("group", CheckBoxAttributes.groupConnector);
		register_connector(Grammar.Action.tagname(), actionConnector);

	}

	private static final Connector actionConnector = (parent, child) -> {
		// An action child is applied with setAction, which replaces the check box's current
		// action.
		Action action = (Action)child.object();
		((JCheckBox)parent.object()).setAction(action);
	};

	
}
