package fad.swingXt.decorator;

import java.util.List;

import javax.swing.JComponent;

/**
 * Painter support that paints only the painters registered with it: the component's own
 * painting must be set as painter of COMPONENT_LAYER.
 */
public class ComponentPainterSupport<T extends JComponent> extends Paint_delegate_support_default<T> {

	public ComponentPainterSupport(JComponent component) {
		super(component);
	}

	@Override
	public Paint_delegate_base<JComponent> getComponentPainter() {
		List<Paint_delegate_base> layer = registered(COMPONENT_LAYER);
		return layer.isEmpty() ? null : layer.get(0);
	}

	@Override
	protected List<Paint_delegate_base> component_layer() {
		return registered(COMPONENT_LAYER);
	}
}
