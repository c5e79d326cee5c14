package ima.ui;

import net.evvemex.ida.gui.action.Show_as_overlay_action;

/**
 * Shows the valuation of an investment (the "document", else the calling one) as an overlay.
 */
public class ShowValuationAsOverlayAction extends Show_as_overlay_action {

    public static final String LEVEL = "valuation";

    public ShowValuationAsOverlayAction() {
        setActionCommand("cmd_show_valuation_as_overlay");
    }

    /**
     * Without a "dialog" parameter, the document is shown at the level "valuation".
     */
    @Override
    protected boolean doExecute() throws Throwable {
        if (getParameter("dialog") == null) {
            putParameter("dialog", LEVEL);
        }
        return super.doExecute();
    }
}
