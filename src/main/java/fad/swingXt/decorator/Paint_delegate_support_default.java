package fad.swingXt.decorator;

import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * Painter support of a Swing component: its painters paint by layer around the component's own
 * painting, which the component hands in as its component painter.
 */
public class Paint_delegate_support_default<T extends JComponent> extends Paint_delegate_support_base<JComponent> {

	private final JComponent component;

	public Paint_delegate_support_default(JComponent component) {
		this.component = component;
	}

	public JComponent getComponent() {
		return component;
	}

	/**
	 * Paints all layers; a component with no painters is painted by its component painter alone.
	 */
	public void paint(Graphics2D g, JComponent comp, int width, int height) {
		doPaint(g, comp, width, height);
	}

	@Override
	public Paint_delegate_base<JComponent> getComponentPainter() {
		if (component instanceof Painter_support) {
			return ((Painter_support) component).getComponentPainter();
		}
		return null;
	}
}
