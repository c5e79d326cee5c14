/*
 * Opens the license document as an overlay: doExecute sets the current IMA license's id as the
 * "id" parameter, then runs the inherited overlay opening.
 */
package net.evvemex.ima.gui.action;

import ima.license.IMA_license;

import net.evvemex.ida.gui.action.Open_as_overlay_action;

public class IMALicenseAction
extends Open_as_overlay_action {

    public IMALicenseAction() {
        setActionCommand("cmd_show_license");
        setEnabled(true);
    }

    @Override protected boolean doExecute() throws Throwable {
        putParameter("id", IMA_license.ima_license().getId());
        return super.doExecute();
    }
}
