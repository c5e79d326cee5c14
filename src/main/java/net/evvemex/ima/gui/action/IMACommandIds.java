/*
 * Command ids for this application, adding the mobile-mode command to the global command ids.
 */
package net.evvemex.ima.gui.action;

import fad.swingXt.action.GlobalCommandIds;

public interface IMACommandIds extends GlobalCommandIds {

    public final static String  ACTION_MOBILE_MODE = "cmd_mobile_mode";
}
