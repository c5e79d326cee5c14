/*
 * An HTMLDocument subclass that only hands its style sheet to the parent constructor.
 */
package fad.swingXt.html;

import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

public class InHtmlDocument extends HTMLDocument{
    public InHtmlDocument(StyleSheet styles) {
        super(styles);
    }
}
