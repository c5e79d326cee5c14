/*
 * A DefaultCaret subclass that adds nothing and inherits all caret handling.
 */
package fad.swingXt.html;

import javax.swing.text.DefaultCaret;

public class Swing_html_caret extends DefaultCaret {
}
