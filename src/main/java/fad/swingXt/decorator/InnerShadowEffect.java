package fad.swingXt.decorator;

import java.awt.Color;
import java.awt.Point;

/**
 * This effect renders an inner shadow decoration.
 */
public class InnerShadowEffect extends AbstractEffect {
	
	/**
	 * The shadow is drawn inside in black, offset 2 pixels right and down.
	 */
	public InnerShadowEffect() {
		super();
		
		setRenderInside(true);
		setBrushColor(Color.BLACK);
		setOffset(new Point(2, 2));
	}

}
