package fad.swingXt.decorator;

import java.awt.Graphics2D;

/**
 * This interface can be used to create some new rendering styles.
 */
public interface Paint_delegate<T> {
	
	/**
	 * Do painting now.
	 */
	void paint(Graphics2D g, T comp,
			int width, int height);
}
