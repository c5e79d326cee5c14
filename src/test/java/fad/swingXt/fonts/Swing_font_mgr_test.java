package fad.swingXt.fonts;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Font;

import org.junit.Test;

/**
 * The icon fonts that Swing_font_mgr registers at its start (fontawesome.ttf and
 * MaterialIcons-Regular.ttf beside FontAwesome, unpacked there by the build) are found by their
 * family names and draw the glyphs the code uses.
 */
public class Swing_font_mgr_test {

	@Test
	public void icon_fonts_are_registered_and_draw_their_glyphs() {
		Font material = Swing_font_mgr.font_for_name(Material_icon_font.font_info().font_family());
		assertNotNull(material);
		assertTrue(material.canDisplay(Material_icon_font.CLOSE.getUnicode()));

		Font awesome = Swing_font_mgr.font_for_name(FontAwesome.font_info().font_family());
		assertNotNull(awesome);
		for (FontAwesome glyph : FontAwesome.values())
			assertTrue(glyph.name(), awesome.canDisplay(glyph.getUnicode()));
	}
}
