/*
 * Shows a notification built from the action parameters "title", "message", and "url" or
 * "ima_url"; missing parameters are not set.
 */
package net.evvemex.ima.gui.action;

import fad.swingXt.action.Swing_action_base;

import net.evvemex.ima.util.Notification_Service;

public class IMANotify_action
extends Swing_action_base {

    public IMANotify_action() {
        setActionCommand("cmd_imanotify");
    }

    @Override protected boolean doExecute() {

        Object title = getParameter("title");
        Object message = getParameter("message");
        Object url = getParameter("url");
        Object ima_url = getParameter("ima_url");

        Notification_Service ns = new Notification_Service();

        if (title != null) {
            ns.set_title(title.toString());
        }

        if (message != null) {
            ns.set_message(message.toString());
        }

        // "url" takes precedence over "ima_url". ima_url is split on semicolons, so "a;b" gives
        // two entries.
        if (url != null) {
            ns.set_url(url.toString());
        } else if (ima_url != null) {
            ns.set_ima_url(ima_url.toString().split(";"));
        }

        ns.execute();

        return true;
    }
}
