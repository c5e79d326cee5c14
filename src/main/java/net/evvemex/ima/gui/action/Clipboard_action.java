package net.evvemex.ima.gui.action;

import fad.swingXt.action.Swing_action_base;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

/**
 * Copies the parameter "text" to the system clipboard ("cmd_clipboard"), such as a number or an
 * address shown in a view. Without a text nothing is copied.
 */
public class Clipboard_action extends Swing_action_base {

    public Clipboard_action() {
        setActionCommand("cmd_clipboard");
    }

    @Override
    protected boolean doExecute() throws Throwable {
        Object text = getParameter("text");
        if (text == null) {
            return false;
        }
        StringSelection selection = new StringSelection(text.toString());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
        return true;
    }
}
