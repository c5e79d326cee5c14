/*
 * Wraps fonts so that sizes are DPI-scaled once through Swing.scaleFontSize. create returns an
 * existing Swing_font unchanged, and the deriveFont overrides rebuild their results without
 * scaling again unless asked to.
 */
package fad.swingXt;

import java.awt.Font;

import javax.swing.plaf.UIResource;

public class Swing_font extends Font {

	private Swing_font(Font font) {
		super(font);		
	}
	
	public static Swing_font create(Font font) {
		return create(font, true);
	}
	
	public static Swing_font create(Font font, boolean dpiscale) {
		if (font instanceof Swing_font) {
			return (Swing_font) font;
		}
		Font scaledF = font;
		if (dpiscale)
			scaledF = font.deriveFont((float) Swing.scaleFontSize(font.getSize()));
		
		// Look-and-feel fonts keep the UIResource marker, so a look-and-feel change still replaces
		// them; this path skips Swing.update_font.
		if (font instanceof UIResource) {
			// respect font types..
			return new InFontUiResource(scaledF);
		}
		
		Font f = Swing.update_font(scaledF);
		return new Swing_font(f);
	}

	public Swing_font asBold() {	
		return deriveFont(BOLD, getSize2D());
	}
	
	public Swing_font asItalic() {
		return deriveFont(ITALIC, getSize2D());
	}
	
	public Swing_font asPlain() {
		return deriveFont(PLAIN, getSize2D());
	}
	
	@Override
	public Swing_font deriveFont(int style, float size) {
		return create(super.deriveFont(style, size), false);
	}
	
	public Swing_font deriveFont(float size, boolean dpiscale) {
		return create(super.deriveFont(size), dpiscale);
	}
	
	public Swing_font deriveFont(int style, float size, boolean dpiscale) {
		return create(super.deriveFont(style, size), dpiscale);
	}

	@Override
	public Swing_font deriveFont(float size) {
		// Passing false keeps the derived size as given; for example, deriveFont(14f) yields size
		// 14, not a rescaled value.
		return  create(super.deriveFont(size), false); 
	}
	
	//  helper class
	private static class InFontUiResource extends Swing_font implements UIResource {

		private InFontUiResource(Font font) {
			super(font);			
		}
		
	}
}
