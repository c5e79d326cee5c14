package net.evvemex.ima.gui.action;

import fad.app.impl.dialog.Message_dialog;
import fad.swingXt.action.Swing_action_base;

import net.evvemex.ima.IMA_Custom_URL_Handler;

/**
 * Checks that the program's URL schemes ("ima:", "paper:") are registered for this user
 * ("cmd_check_custom_url"), registers them again and reports the result.
 */
public class Check_CustomURL_action extends Swing_action_base {

    public Check_CustomURL_action() {
        setActionCommand("cmd_check_custom_url");
    }

    @Override
    protected boolean doExecute() throws Throwable {
        IMA_Custom_URL_Handler.activate_saved_urls();
        StringBuilder report = new StringBuilder();
        boolean all = true;
        for (String scheme : IMA_Custom_URL_Handler.SCHEMES) {
            boolean registered = IMA_Custom_URL_Handler.is_registered(scheme);
            all &= registered;
            report.append(scheme).append(": ").append(registered ? "registriert" : "nicht registriert").append('\n');
        }
        new Message_dialog("Custom-URL", parent_app_window(), report.toString().trim()).show();
        return all;
    }
}
