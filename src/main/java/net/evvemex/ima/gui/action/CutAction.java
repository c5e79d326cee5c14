/*
 * A Swing action whose controller forwards to the cut action of the shared cut-copy-paste helper.
 */
package net.evvemex.ima.gui.action;

import fad.swingXt.action.ActionControllerToAction;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_cut_copy_paste_helper;

public class CutAction extends Swing_action{
    public CutAction()
    {
        setController(new ActionControllerToAction( Swing_cut_copy_paste_helper.CUT_ACTION ));
    }
}
