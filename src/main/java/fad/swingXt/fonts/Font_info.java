/*
 * Supplies a font's raw data stream, its built Font, and its family name.
 */
package fad.swingXt.fonts;

import java.awt.Font;
import java.io.InputStream;

public interface Font_info
{
	public InputStream input_stream();
	public Font font();
	public String font_family();
}
