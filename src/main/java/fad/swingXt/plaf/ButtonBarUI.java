/*
 * Abstract button bar delegate whose per-button install hook does nothing by default.
 */
package fad.swingXt.plaf;

import javax.swing.AbstractButton;
import javax.swing.plaf.ComponentUI;

public abstract class ButtonBarUI extends ComponentUI
{
    public void installButtonBarUI(AbstractButton button)
    {
    }
}
