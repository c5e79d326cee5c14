package fad.swingXt.binding.xml;

import javax.swing.JComponent;

/**
 * Diese {@link Abstract_binding Binding} ist für ein 
 * modales Textfeld vorgesehen.  
 *
 */
public class ModalTextAreaBinding extends Abstract_binding {

	/**
	 * Erzeugt eine neue {@link ModalTextAreaBinding}
	 * 
	 * @param component
	 * @param target
	 * @param xpath
	 */
	protected ModalTextAreaBinding(JComponent component, Object target,
			String xpath) {
		super(component, target, xpath);		
	}

	/**
	 * This binding carries no data: the value is always null and incoming values are ignored.
	 */
	@Override
	public Object getComponentValue() {
		
		return null;
	}

	@Override
	public void setComponentValue(Object compValue) {
		
		
	}
}
