/*
 * Option pane that differs from JOptionPane only in its per-line character limit of 72; each
 * constructor passes its arguments unchanged to the matching JOptionPane constructor.
 */
package fad.swingXt;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * JOptionPane extension with a limited number of characters per line.
 *
 */
@SuppressWarnings("serial")
public class INOptionPane extends JOptionPane {

	private int maxCharactersPerLineCount = 72; 

	public INOptionPane() {
		super();
	}

	public INOptionPane(Object message, int messageType, int optionType,
			Icon icon, Object[] options, Object initialValue) {
		super(message, messageType, optionType, icon, options, initialValue);
	}

	public INOptionPane(Object message, int messageType, int optionType,
			Icon icon, Object[] options) {
		super(message, messageType, optionType, icon, options);
	}

	public INOptionPane(Object message, int messageType, int optionType,
			Icon icon) {
		super(message, messageType, optionType, icon);
	}

	public INOptionPane(Object message, int messageType, int optionType) {
		super(message, messageType, optionType);
	}

	public INOptionPane(Object message, int messageType) {
		super(message, messageType);
	}

	public INOptionPane(Object message) {
		super(message);
	}

	/**
	 * Swing's option pane UI reads this to break long message text into lines; the field is never
	 * reassigned, so the limit is always 72.
	 */
	@Override
	public int getMaxCharactersPerLineCount() {
		return maxCharactersPerLineCount;
	}

}
