package fad.swingXt.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.SwingConstants;

import org.junit.Test;

import fad.swingXt.IDAYesNoPanel;
import fad.swingXt.INButtonGroup;
import fad.swingXt.binding.xml.ButtonGroupBinding;
import fad.swingXt.binding.xml.YesNoBinding;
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
}
