/*
 * Abstract date picker delegate adding nothing to ComponentUI.
 */
package fad.swingXt.plaf;

import javax.swing.plaf.ComponentUI;

public abstract class INDatePickerUI extends ComponentUI
{
}
