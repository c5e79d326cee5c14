/*
 * Abstract switch delegate built on the basic slider UI and bound to the given slider.
 */
package fad.swingXt.plaf;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

public abstract class INSwitchUI extends BasicSliderUI
{

	public INSwitchUI(JSlider slider)
	{
		super(slider);
	}

}
