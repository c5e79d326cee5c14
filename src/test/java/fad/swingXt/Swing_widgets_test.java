package fad.swingXt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.swing.JRadioButton;

import org.junit.Test;

/**
 * Widgets of the Swing toolkit.
 */
public class Swing_widgets_test {

	/// an option removed by its value leaves the panel too, not only the group
	@Test
	public void a_removed_radio_option_leaves_the_panel() {
		Swing_radio_group group = new Swing_radio_group();
		group.addOption("1", "Langsam");
		group.addOption("2", "Normal");
		assertTrue(group.removeOption("1"));
		List<JRadioButton> shown = Swing.components_by_class(group, JRadioButton.class);
		assertEquals(1, shown.size());
		assertEquals("2", shown.get(0).getActionCommand());
	}
}
