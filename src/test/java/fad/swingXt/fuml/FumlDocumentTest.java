/*
 * Each test registers the Grammar mappings on a fresh Processor, loads an XML string as a tiny
 * tree and asks the processor for the root element's object, then inspects the Swing components it
 * gets. The documents test attributes, a binding, a painter layer, unknown elements and
 * attributes, bound and unbound text panes, radio groups per document, a button panel and short or
 * alpha color notation.
 */
package fad.swingXt.fuml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fad.markup.Node;
import fad.markup.Processor;
import fad.swingXt.Swing_web_editor_pane;
import fad.swingXt.decorator.Paint_delegate_base;
import fad.swingXt.decorator.Painter_support;
import fad.swingXt.decorator.Rectangle_painter;
import fad.swingXt.widget.ButtonBarPanel_modern;

import java.awt.Color;
import java.awt.Component;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.text.JTextComponent;

import org.junit.Test;

import ixrerix.XML_element;
import ixrerix.Xml;

/**
 * A fuml document, built through the grammar, becomes the Swing tree it describes.
 */
public class FumlDocumentTest {

	/**
	 * The DOCTYPE makes id an ID attribute of Label. Besides three known components, the form
	 * holds a background Rectangle, an unknown attribute (bogus) and an unknown element (Gizmo).
	 */
	private static final String FORM =
			"<!DOCTYPE GridPanel [<!ATTLIST Label id ID #IMPLIED>]>"
			+ "<GridPanel id='form'>"
			+ "<Rectangle layer='background' fill='#0000ff'/>"
			+ "<Label id='caption' text='Name' foreground='#ff0000' tooltip='Your name' bogus='1'/>"
			+ "<TextField id='name'><Binding path='text' target='caption' targetPath='text'/></TextField>"
			+ "<CheckBox id='agree' selected='true'>Agree</CheckBox>"
			+ "<Gizmo id='unknown'/>"
			+ "</GridPanel>";

	@Test
	public void a_document_becomes_its_swing_tree() throws Exception {
		Processor processor = new Processor();
		processor.addMappingCollection(Grammar.class);
		XML_element root = Xml.load(FORM, Xml.DocumentType.TINY_TREE).getRootElement();

		JComponent form = (JComponent) processor.getObject(root);
		assertEquals("form", form.getName());
		// the unknown element adds nothing
		assertEquals(3, form.getComponentCount());

		JLabel label = (JLabel) form.getComponent(0);
		assertEquals("caption", label.getName());
		assertEquals("Name", label.getText());
		assertEquals(Color.RED, label.getForeground());
		// The tooltip is checked with contains, so it may carry more than the attribute value.
		assertTrue(label.getToolTipText().contains("Your name"));

		JTextComponent field = (JTextComponent) form.getComponent(1);
		// The field has no text of its own; its Binding to caption's text gives it "Name".
		assertEquals("Name", field.getText());

		JCheckBox box = (JCheckBox) form.getComponent(2);
		assertTrue(box.isSelected());
		// The caption comes from the element's content.
		assertEquals("Agree", box.getText());

		List<Paint_delegate_base> painters = ((Painter_support) form).getPainters();
		assertEquals(1, painters.size());
		assertEquals(Color.BLUE, ((Rectangle_painter<?>) painters.get(0)).getFill());
		// A painter built from markup carries the "managed" property.
		assertTrue(painters.get(0).has_property("managed"));
	}

	/// a check box without content takes its caption from its text attribute
	@Test
	public void an_empty_check_box_is_built() throws Exception {
		Processor processor = new Processor();
		processor.addMappingCollection(Grammar.class);
		XML_element root = Xml.load("<VBox><CheckBox text='A'></CheckBox></VBox>", Xml.DocumentType.TINY_TREE).getRootElement();
		JComponent box = (JComponent) processor.getObject(root);
		assertEquals(1, box.getComponentCount());
		assertEquals("A", ((JCheckBox) box.getComponent(0)).getText());
	}

	@Test
	public void a_vbox_stacks_its_children() throws Exception {
		Processor processor = new Processor();
		processor.addMappingCollection(Grammar.class);
		XML_element root = Xml.load("<VBox><Label text='a'/><HBox flex='1'><Label text='b'/><Label text='c'/></HBox></VBox>",
				Xml.DocumentType.TINY_TREE).getRootElement();
		JComponent box = (JComponent) processor.getObject(root);
		assertEquals(2, box.getComponentCount());
		assertEquals("a", ((JLabel) box.getComponent(0)).getText());
		// The HBox with its two labels counts as one child of the VBox.
		assertEquals(2, ((JComponent) box.getComponent(1)).getComponentCount());
	}

	/// a text pane bound to an element (a mail's or template's text) is the HTML editor its binding
	/// (Editor_binding) takes; one without is a text shown as a label
	@Test
	public void a_bound_text_pane_is_an_editor() throws Exception {
		Processor processor = new Processor();
		processor.addMappingCollection(Grammar.class);
		XML_element root = Xml.load("<VBox><TextPane path='/Mail/Body'/><TextPane>Platzhalter</TextPane></VBox>",
				Xml.DocumentType.TINY_TREE).getRootElement();
		JComponent box = (JComponent) processor.getObject(root);
		assertTrue(box.getComponent(0) instanceof Swing_web_editor_pane editor && editor.isEditable());
		JEditorPane label = (JEditorPane) box.getComponent(1);
		assertFalse(label instanceof Swing_web_editor_pane || label.isEditable());
	}

	/// radio buttons of one group value exclude each other within a document, not across documents
	@Test
	public void a_radio_group_is_per_document() throws Exception {
		// Builds the same document twice with separate processors; yes keeps the first button of
		// each document.
		JRadioButton[] yes = new JRadioButton[2];
		for (int i = 0; i < 2; i++) {
			Processor processor = new Processor();
			processor.addMappingCollection(Grammar.class);
			XML_element root = Xml.load("<VBox><RadioButton group='evb' text='Ja'/><RadioButton group='evb' text='Nein'/></VBox>",
					Xml.DocumentType.TINY_TREE).getRootElement();
			JComponent box = (JComponent) processor.getObject(root);
			yes[i] = (JRadioButton) box.getComponent(0);
			((JRadioButton) box.getComponent(1)).setSelected(true);
			// Selecting the first button clears its sibling, which is in the same group in the
			// same document.
			yes[i].setSelected(true);
			assertFalse(((JRadioButton) box.getComponent(1)).isSelected());
		}
		// The second document's selection left the first document's button selected, so group
		// "evb" is not shared across documents.
		assertTrue(yes[0].isSelected());
	}

	/// a button panel takes a combo box beside its buttons
	@Test
	public void a_button_panel_holds_a_combo_box() throws Exception {
		Processor processor = new Processor();
		processor.addMappingCollection(Grammar.class);
		XML_element root = Xml.load("<ButtonPanel><Button text='a'/><ComboBox/></ButtonPanel>", Xml.DocumentType.TINY_TREE).getRootElement();
		// getButtons returns the combo box too, after the button, as its second entry.
		Component[] children = ((ButtonBarPanel_modern) processor.getObject(root)).getButtons();
		assertEquals(2, children.length);
		assertTrue(children[1] instanceof JComboBox);
	}

	@Test
	public void an_unknown_element_gets_no_node() throws Exception {
		Processor processor = new Processor();
		processor.addMappingCollection(Grammar.class);
		XML_element root = Xml.load("<Gizmo><Label text='x'/></Gizmo>", Xml.DocumentType.TINY_TREE).getRootElement();
		// An unknown root gets neither a node nor an object, yet its child Label still gets a node
		// whose object is the built label.
		assertNull(processor.node(root));
		assertNull(processor.getObject(root));
		Node label = processor.node(root.child_elements().get(0));
		assertEquals("x", ((JLabel) label.object()).getText());
	}

	/// a short color is each digit doubled; an eight-digit one drops its alpha
	@Test
	public void a_short_or_alpha_color_is_the_color_it_names() throws Exception {
		Processor processor = new Processor();
		processor.addMappingCollection(Grammar.class);
		XML_element root = Xml.load("<VBox><Label foreground='#f80'/><Label foreground='#ff00ff00'/></VBox>",
				Xml.DocumentType.TINY_TREE).getRootElement();
		JComponent box = (JComponent) processor.getObject(root);
		// #f80 doubles each digit to ff8800. #ff00ff00 keeps its last six digits, 00ff00, which is
		// green, so the alpha is the first byte.
		assertEquals(new Color(0xff8800), box.getComponent(0).getForeground());
		assertEquals(Color.GREEN, box.getComponent(1).getForeground());
	}
}
