package fad.swingXt.decorator;

import java.util.List;
import java.util.function.Function;

import javax.swing.JComponent;

/**
 * A component whose painting runs through layered painters: painters of lower layers paint
 * first, the component's own painting runs at the component layer, painters of higher layers
 * paint over it.
 */
public interface Painter_support {

	/**
	 * Adds the painter to the given layer.
	 */
	void setPainter(Integer layer, Paint_delegate_base painter);

	/**
	 * All painters in paint order, lowest layer first.
	 */
	List<Paint_delegate_base> getPainters();

	/**
	 * The painter that does the component's own painting.
	 */
	Paint_delegate_base<JComponent> getComponentPainter();

	/**
	 * Opacity (0 to 1) of the component's own painting; the other painters keep theirs.
	 */
	void setComponentTransparency(float alpha);

	/**
	 * Takes every painter the predicate accepts out of painting. A component that keeps its
	 * painters elsewhere disables them here, so they paint no more.
	 */
	default void remove_all_painters(Function<Paint_delegate_base, Boolean> predicate) {
		for (Paint_delegate_base painter : getPainters()) {
			if (painter != null && Boolean.TRUE.equals(predicate.apply(painter))) {
				painter.setEnabled(false);
			}
		}
	}
}
