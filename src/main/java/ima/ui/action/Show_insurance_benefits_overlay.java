package ima.ui.action;

import net.evvemex.ida.gui.action.Show_as_overlay_action;

/**
 * Shows the insurance benefits of a contract or product (the "document", else the calling one) as an overlay.
 */
public class Show_insurance_benefits_overlay extends Show_as_overlay_action {

    public static final String LEVEL = "insurance-benefits";

    public Show_insurance_benefits_overlay() {
        setActionCommand("cmd_show_insurance_benefits_overlay");
    }

    /**
     * Without a "dialog" parameter, the document is shown at the level "insurance-benefits".
     */
    @Override
    protected boolean doExecute() throws Throwable {
        if (getParameter("dialog") == null) {
            putParameter("dialog", LEVEL);
        }
        return super.doExecute();
    }
}
