/*
 * Lays out a message view with its icon on the leading side and a radio group of options beneath
 * the message text. Options and action listeners all go to one lazily created radio group, which
 * also reports the selection.
 */
package fad.app.impl.dialog;

import fad.app.page.Alert_message_view;
import fad.swingXt.Swing_panel;
import fad.swingXt.Swing_radio_group;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;

/**
 * Message view with a group of selectable options below the message.
 */
public class OptionPage extends Alert_message_view {

	private JComponent component;
	private Swing_radio_group radioGroup;

	public OptionPage() {
		super();
	}

	@Override
	public JComponent getComponent() {
		// Built once and cached; vertical glue pushes the icon to the top, the message area sits
		// north, options fill the centre and a 12-pixel strut spaces them from the icon.
		if (component == null) {
			component = new Swing_panel(new BorderLayout(11, 0));
			Swing_panel messagePanel = new Swing_panel();
			messagePanel.setLayout(new BorderLayout(12, 12));
			messagePanel.add(messageArea, BorderLayout.NORTH);
			messagePanel.add(getOptionPane(), BorderLayout.CENTER);
			messagePanel.add(Box.createHorizontalStrut(12), BorderLayout.WEST);
			Swing_panel iconPanel = new Swing_panel();
			iconPanel.setLayout(new BoxLayout(iconPanel, BoxLayout.Y_AXIS));
			iconPanel.add(iconLabel);
			iconPanel.add(Box.createVerticalGlue());
			component.add(iconPanel, BorderLayout.BEFORE_LINE_BEGINS);
			component.add(messagePanel);
		}
		return component;
	}

	public void addOption(String value, String label) {
		getOptionPane().addOption(value, label);
	}

	public void addActionListener(ActionListener listener) {
		getOptionPane().addActionListener(listener);
	}

	protected Swing_radio_group getOptionPane() {
		if (radioGroup == null) {
			radioGroup = new Swing_radio_group();
		}
		return radioGroup;
	}

	/**
	 * Returns what the radio group reports as selected; OptionDialog uses it to gate the finish
	 * action.
	 */
	public Object getSelectedOption() {
		return getOptionPane().getSelection();
	}

	protected Swing_radio_group createOptionPanel() {
		return new Swing_radio_group();
	}
}
