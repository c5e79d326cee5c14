package fad.swingXt.binding.xml;

import fad.swingXt.Swing_radio_group;

import javax.swing.JComponent;

/**
 * {@link Abstract_binding Binding},
 * welches ein {@link Swing_radio_group} voraussetzt.
 *
 */
public class RadioBinding extends Abstract_binding {
	/**
	 * Set in setComponent() before the super call, so getComponent() already returns the group
	 * during that call.
	 */
	private Swing_radio_group radioGroup;

	/**
	 * Erzeugt eine neues {@link RadioBinding}
	 * 
	 * @param cmp
	 * @param target
	 * @param xpath
	 */
	public RadioBinding(Swing_radio_group cmp, Object target, String xpath) {
		super(cmp, target, xpath);
	}
	
	/**
	 * Erzeugt eine neues {@link RadioBinding}
	 * 
	 * @param cmp
	 * @param target
	 * @param xpath
	 */
	public RadioBinding(JComponent cmp, Object target, String xpath) {
		super(cmp, target, xpath);
	}

	@Override
	public void setComponentValue(Object compValue) {
		radioGroup.setSelection(compValue);
	}
	
	@Override
	public JComponent getComponent() {
		return radioGroup;
	}
	
	/**
	 * Ressourcen freigeben
	 */
	@Override
	public void release() {
		// Removes the three listeners added in setComponent().
		radioGroup.removeActionListener(getEventHandler());
		radioGroup.removeMouseListener(getEventHandler());
		radioGroup.removeKeyListener(getEventHandler());
		super.release();
	}
	
	/**
	 * Instaliert {@link #getEventHandler()} an 
	 * die {@link Swing_radio_group} dieses {@link RadioBinding}  
	 * 
	 * @param component
	 */
	@Override
	public void setComponent(JComponent component) {
		radioGroup = (Swing_radio_group) component;
		radioGroup.addActionListener(getEventHandler());
		radioGroup.addMouseListener(getEventHandler());
		radioGroup.addKeyListener(getEventHandler());
		super.setComponent(component);
	}
	
	@Override
	public Object getComponentValue() {
		return radioGroup.getSelection();
	}
}
