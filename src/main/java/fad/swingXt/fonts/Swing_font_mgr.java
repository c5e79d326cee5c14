/*
 * Builds a static name-to-Font map once, when the class loads: every installed family at 12-point
 * plain, then the two icon fonts, which are also registered with the graphics environment.
 * font_for_name returns null for unknown names.
 */
package fad.swingXt.fonts;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.HashMap;
import java.util.Map;

public class Swing_font_mgr
{
	static private Map<String,Font> font_registry=new HashMap<String,Font>();
	static
	{
		GraphicsEnvironment ge=GraphicsEnvironment.getLocalGraphicsEnvironment();
		String[] fam=ge.getAvailableFontFamilyNames();
		for (String font_name : fam)
		{
			Font f=new Font(font_name,Font.PLAIN,12);
			font_registry.put(font_name,f);
		}
		try
		{
			Font_info font_info = FontAwesome.font_info();
			Font f=font_info.font();
			// Icon fonts are put after the system families, so they replace any installed font
			// with the same family name.
			font_registry.put(font_info.font_family(),f);
			ge.registerFont(f);
			f=Material_icon_font.font_info().font();
			font_registry.put(Material_icon_font.font_info().font_family(),f);
			ge.registerFont(f);
		}
		catch (Exception e)
		{
			// Thrown from the static initializer, this surfaces as ExceptionInInitializerError on
			// first use of the class.
			throw new RuntimeException(e);
		}
	}
	static public Font font_for_name(String name)
	{
		return font_registry.get(name);
	}
}
