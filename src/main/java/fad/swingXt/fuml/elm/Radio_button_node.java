/*
 * Builds a transparent JRadioButton with rollover enabled and takes its caption from the element's
 * content. init adds connectors for text, alignment, images, text position and the button group on
 * top of those from Button_node.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Entities;
import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.fuml.Grammar;
import fad.swingXt.fuml.attr.RadioButtonAttributes;

import java.util.List;

import javax.swing.JRadioButton;

import ixrerix.XML_element;

public class Radio_button_node extends Button_node {
	public Radio_button_node(XML_element owner, Mapper mapper, Processor builder) {
		super(owner, mapper, builder);
	}

	@Override
	public Object instantiate() {
		JRadioButton b = new JRadioButton();
		b.setOpaque(false);
		XML_element node = node();
		List<?> childs = node.child_nodes();
		// When there are child elements, the raw inner markup becomes an HTML caption, so A<br/>B
		// inside the tag becomes <html>A<br>B</html>. With only text, or with markup that already
		// starts with <html>, the unescaped element text is used instead.
		if (childs.size() > 0) {
			boolean iselement_child = false;
			for (int i = 0; i < childs.size(); i++) {
				Object child = childs.get(i);
				if (child instanceof XML_element) {
					iselement_child = true;
					break;
				}
			}
			String caption = node.serialize();
			// The first split drops everything up to the end of the opening tag and the second
			// drops everything from the closing tag on, leaving the inner markup.
			caption = caption.split("<" + Grammar.RadioButton.tagname() + "[^<]*>")[1];
			caption = caption.split("</" + Grammar.RadioButton.tagname() + ">")[0];
			if (iselement_child && !caption.startsWith("<html>")) {
				caption = "<html>" + caption + "</html>";
				caption = caption.replace("<br/>", "<br>");
			} else {
				caption = Entities.XML.unescape(node.text());
			}
			b.setText(caption);
		}
		b.setRolloverEnabled(true);
		return b;
	}

	@Override
	public void init() {
		super.init();
		register_connector("text", RadioButtonAttributes.captionConnector);
		register_connector("halign", RadioButtonAttributes.horizontalAlignConnector);
		register_connector("valign", RadioButtonAttributes.verticalAlignConnector);
		register_connector("image", RadioButtonAttributes.imageConnector);
		register_connector("rolloverImage", RadioButtonAttributes.rolloverImageConnector);
		register_connector("selectedImage", RadioButtonAttributes.selectedImageConnector);
		register_connector("vTextPos", RadioButtonAttributes.vTextPos);
		register_connector("hTextPos", RadioButtonAttributes.hTextPos);
		register_connector("group", RadioButtonAttributes.groupConnector);
	}
}
