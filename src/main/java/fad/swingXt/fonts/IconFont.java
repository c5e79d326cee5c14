/*
 * Pairs a font family name with a stream of font data.
 */
package fad.swingXt.fonts;

import java.io.InputStream;

public interface IconFont {

    String getFontFamily();

    InputStream getFontInputStream();

}
