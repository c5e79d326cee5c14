/*
 * Lists Material icon glyphs as char code points and supplies a Font_info that builds a 12-point
 * plain Font, with family "Material Icons", from MaterialIcons-Regular.ttf. Each font() call opens
 * and parses the file anew and wraps any failure in a RuntimeException.
 */
package fad.swingXt.fonts;

import fad.lang.Resources;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public enum Material_icon_font {
    CLOSE('\ue5cd');

    private final char character;

    Material_icon_font(char character) {
        this.character = character;
    }

    public char getUnicode() {
        return this.character;
    }

    public static Font_info font_info()
    {
    	return new Font_info() {

        	@Override
			public String font_family() {
				return "Material Icons";
			}

    		@Override
    		public InputStream input_stream() {
    			// The lookup is anchored on FontAwesome.class, not this enum, so the .ttf must sit
    			// beside FontAwesome's resources.
    			URL url = Resources.getResource(FontAwesome.class, "MaterialIcons-Regular.ttf");

    			try {
					return url.openStream();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
    		}

			@Override
			public Font font()
			{
				try
				{
					InputStream input_stream=this.input_stream();
					Font font = Font.createFont(Font.TRUETYPE_FONT, input_stream);
					input_stream.close();
					// createFont returns a 1-point font, hence the explicit 12-point derive.
					Font f2 = font.deriveFont(Font.PLAIN,12);
				    Map<TextAttribute, String> font_attributes = new HashMap<TextAttribute, String>();
				    font_attributes.put(TextAttribute.FAMILY, font_family());
				    return f2.deriveFont(font_attributes);
				} catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
        	
        };
    }
}
