/*
 * A StyleSheet subclass with no added behaviour; the editor kit creates its sheets from it.
 */
package fad.swingXt.html;

import javax.swing.text.html.StyleSheet;

public class InStylesheet extends StyleSheet{
}
