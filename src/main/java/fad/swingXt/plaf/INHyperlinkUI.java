/*
 * Button delegate type for hyperlinks with no added behaviour.
 */
package fad.swingXt.plaf;

import javax.swing.plaf.ButtonUI;

public class INHyperlinkUI extends ButtonUI
{
}
