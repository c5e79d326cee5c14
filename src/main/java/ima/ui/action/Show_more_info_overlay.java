package ima.ui.action;

import net.evvemex.ida.gui.action.Show_as_overlay_action;

/**
 * Shows further information on a document (the "document", else the calling one) as an overlay.
 */
public class Show_more_info_overlay extends Show_as_overlay_action {

    public static final String LEVEL = "more-info";

    public Show_more_info_overlay() {
        setActionCommand("cmd_show_more_info_overlay");
    }

    /**
     * Without a "dialog" parameter, the document is shown at the level "more-info".
     */
    @Override
    protected boolean doExecute() throws Throwable {
        if (getParameter("dialog") == null) {
            putParameter("dialog", LEVEL);
        }
        return super.doExecute();
    }
}
