package fad.swingXt;

import javax.swing.JSlider;

/**
 * The program's slider, bound to an XML value by its slider binding; it shows its ticks.
 */
public class INSlider extends JSlider {

	private static final long serialVersionUID = 1L;

	public INSlider() {
		this(0, 100, 0);
	}

	public INSlider(int min, int max, int value) {
		super(min, max, value);
		setPaintTicks(true);
		setMajorTickSpacing(Math.max(1, (max - min) / 4));
	}
}
