package fad.swingXt.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.FocusEvent;
import java.text.SimpleDateFormat;

import javax.swing.JCheckBox;
import javax.swing.SwingConstants;

import org.junit.Test;

import fad.markup.Processor;
import fad.swingXt.DatePanel;
import fad.swingXt.IDAYesNoPanel;
import fad.swingXt.INButtonGroup;
import fad.swingXt.Swing_money_field;
import fad.swingXt.Swing_numberfield;
import fad.swingXt.binding.xml.BooleanBinding;
import fad.swingXt.binding.xml.ButtonGroupBinding;
import fad.swingXt.binding.xml.DateBinding;
import fad.swingXt.binding.xml.MoneyBinding;
import fad.swingXt.fuml.Grammar;
import fad.swingXt.binding.xml.YesNoBinding;
import managed_data.Managed_ui_document;

import ixrerix.XML_element;
import ixrerix.Xml;

/**
 * Bindings move an XML node's value into their widget (pull) and read the widget's value back as
 * the one to write to the node (the component value a push writes).
 */
public class Widget_binding_test {

	private static XML_element node(String xml) throws Exception {
		return Xml.load(xml, Xml.DocumentType.JAXP_TREE).getRootElement();
	}

	@Test
	public void yes_no_and_button_group_values_move_between_node_and_widget() throws Exception {
		IDAYesNoPanel panel = new IDAYesNoPanel();
		panel.setYesValue("ja");
		panel.setNoValue("nein");
		panel.setNoneValue("offen");
		YesNoBinding yesNo = new YesNoBinding(panel, null, "/Person/Raucher");
		yesNo.setXmlNode(node("<Raucher>nein</Raucher>"));
		assertTrue(yesNo.pull());
		assertEquals("nein", yesNo.getComponentValue());

		panel.setSelected("ja");
		assertEquals("ja", yesNo.getComponentValue());
		yesNo.setXmlNode(node("<Raucher>weiss nicht</Raucher>"));
		yesNo.pull();
		assertEquals("an unknown value clears the choice", "offen", yesNo.getComponentValue());

		INButtonGroup group = new INButtonGroup(INButtonGroup.Types.radio, SwingConstants.HORIZONTAL);
		group.add("1", "Langsam");
		group.add("2", "Normal");
		group.add("3", "Schnell");
		ButtonGroupBinding speed = new ButtonGroupBinding(group, null, "/Auto/Tempo");
		speed.setXmlNode(node("<Tempo>2</Tempo>"));
		assertTrue(speed.pull());
		assertEquals("2", speed.getComponentValue());
		group.setSelectedValue("3");
		assertEquals("3", speed.getComponentValue());
	}

	/// a ticked check box of numeric format is cleared by the next record's 0
	@Test
	public void a_ticked_numeric_check_box_is_cleared_by_a_zero() throws Exception {
		JCheckBox box = new JCheckBox();
		box.putClientProperty("binding-format", "numeric");
		BooleanBinding smoker = new BooleanBinding(box, null, "/Person/Raucher");
		smoker.setXmlNode(node("<Raucher>1</Raucher>"));
		assertTrue(smoker.pull());
		assertTrue(box.isSelected());
		smoker.setXmlNode(node("<Raucher>0</Raucher>"));
		smoker.pull();
		assertFalse(box.isSelected());
	}

	/// the date field of the record views (fuml DatePanel), bound as Managed_ui_document binds it (DateBinding):
	/// a record's 1970-03-12 shows as 12.03.1970, the form a date is entered in
	@Test
	public void a_date_field_shows_the_records_date_as_entered() throws Exception {
		Processor processor = new Processor();
		processor.addMappingCollection(Grammar.class);
		DatePanel field = (DatePanel) processor.getObject(node("<DatePanel/>"));
		Class.forName(Managed_ui_document.class.getName());
		Binding date = BindingFactory.getInstance().createBinding(field, null, "/Person/Geboren");
		((DateBinding) date).setXmlNode(node("<Geboren>1970-03-12</Geboren>"));
		assertTrue(date.pull());
		assertEquals("12.03.1970", new SimpleDateFormat("dd.MM.yyyy").format(field.getSelectedDate()));
	}

	/// a number field the user types into and then leaves (its reformat runs on focus lost)
	private static class Typed_numberfield extends Swing_numberfield {
		Typed_numberfield(int columns, String typed) {
			super(columns);
			setText(typed);
		}

		String left() {
			processFocusEvent(new FocusEvent(this, FocusEvent.FOCUS_LOST));
			return getText();
		}
	}

	/// a number field of the record views reformats its text when the user leaves it: a whole number
	/// field formatted with the pattern shows 5 as 5,00, and a decimal field of 5 columns keeps 12345
	@Test
	public void a_number_field_keeps_the_amount_typed_when_left() {
		Typed_numberfield amount = new Typed_numberfield(0, "5");
		amount.forcingFormat(true);
		assertEquals("5,00", amount.left());

		Typed_numberfield premium = new Typed_numberfield(5, "12345");
		premium.setDouble(true);
		assertEquals("12345", premium.left());
	}

	/// a money field shows the record's amount, and nothing once the next record has no amount
	@Test
	public void a_money_field_is_emptied_by_a_record_without_amount() throws Exception {
		Swing_money_field field = new Swing_money_field();
		MoneyBinding premium = new MoneyBinding(field, null, "/Vertrag/Beitrag");
		premium.setXmlNode(node("<Beitrag>120.5</Beitrag>"));
		assertTrue(premium.pull());
		assertEquals(120.5, field.money().getRealValue(), 0.001);
		premium.setXmlNode(node("<Beitrag/>"));
		assertTrue(premium.pull());
		assertEquals("", premium.getComponentValue());
		assertEquals("", field.getText());
	}
}
