/*
 * Binds a toggle-style AbstractButton to a document path, mapping its selected state to and from a
 * Boolean value. The button model's item events go to the shared handler, which pushes and submits
 * changes.
 */
package fad.swingXt.binding.xml;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

public class AbstractButtonBinding extends Abstract_binding {
	private boolean modelValue;

	public AbstractButtonBinding(AbstractButton component, Object target,
			String path) {
		super(component, target, path);
	}

	public AbstractButtonBinding(JComponent component, Object target,
			String path) {
		super(component, target, path);
	}

	protected void initialize() {
		super.initialize();
	}

	/**
	 * String values go through the inherited bool conversion, and null is treated as false, so the
	 * cast below expects a Boolean.
	 */
	public void setComponentValue(Object val) {
		if (val != null && val instanceof String)
			val = bool(val);
		modelValue = (Boolean) (val == null ? Boolean.FALSE : val);
		getComponent().setSelected(modelValue);
	}

	@Override
	public AbstractButton getComponent() {
		return (AbstractButton) super.getComponent();
	}

	@Override
	public void setComponent(JComponent component) {
		super.setComponent(component);
		// Runs from the base constructor's setComponent, so item events reach the handler from
		// construction on.
		getComponent().getModel().addItemListener(getEventHandler());
	}

	@Override
	public void release() {
		// Removes the model listener first; the base release then removes the key and mouse
		// listeners and the document listener.
		getComponent().getModel().removeItemListener(getEventHandler());
		super.release();
	}

	public Object getComponentValue() {
		return getComponent().isSelected();
	}

}
