/*
 * Adds a "cmd_evb_get" action to the contract node. The action runs an EvbGetAction with the
 * action's parameters. When that yields a usable number, it queues the node's contract for
 * dispatch through the inherited send_contract. The popup menu never offers this action.
 */
package net.evvemex.ima.gui.node;

import de.zendavio.util.Assert;

import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.event.Swing_progress_event_listener;

import ima.controller.Contract_EVB;

import java.util.Map;
import java.util.SortedSet;

import net.evvemex.ima.messaging.EvbGetAction;

public class Contract_evb_ui_node extends Contract_ui_node {

  public Contract_evb_ui_node (Data_model_base.AbstractRecord p_data_object) {
    super (p_data_object);
  }

  public Contract_evb_ui_node (Contract_EVB p_bo) {
    super (p_bo);
  }

  protected SortedSet<Swing_action>  create_actions () {
    SortedSet<Swing_action>  actions = super
      .create_actions();
    actions.add (new ActionHandler ("cmd_evb_get"));
    return actions;
  }

  public Contract_EVB domain_object () {
    return (Contract_EVB) super.domain_object();
  }

  private class ActionHandler  extends Swing_action  implements Swing_progress_event_listener {

    public ActionHandler (String p_action_command) {
      this.setActionCommand   (p_action_command);
    }

    @Override
    protected boolean  doExecute ()  throws Throwable {
      boolean  result = false;
      switch (getActionCommand()) {
      case "cmd_evb_get":
        result = get_evb_and_send (getParameters());
        break;
      }
      return result;
    }

  }

  @Override
  protected boolean is_valid_popup_action (Swing_action_base p_action) {
    switch (p_action.getActionCommand()) {
    case "cmd_evb_get":
      // The command is always hidden from the popup; every other command falls back to the
      // contract node's rules.
      return false;
    default:
      return super.is_valid_popup_action (p_action);
    }
  }

  private boolean  get_evb_and_send (Map<Object,Object> parameters) throws Throwable {
    EvbGetAction evbGetAction = new EvbGetAction();
    boolean success = false;
    try {
      evbGetAction.execute(parameters);
      String evb_nr = evbGetAction.evb_nr();
      // A result counts only when it is non-null, non-empty and not "-1". For example, "4711"
      // succeeds while "" or "-1" leave success false.
      success = evb_nr != null && !evb_nr.isEmpty() && !evb_nr.equals("-1");
    } catch (Throwable ex) {
      // Failures of the request are only debug-logged, so success stays false and nothing is sent.
      Assert.debug(ex);
    }
    // This call sits outside the try, so a contract without a seal raises IllegalStateException to
    // the caller.
    if (success) send_contract(domain_object());
    return success;
  }
}
