package fad.swingXt.action;

import javax.swing.Action;

/**
 * Finds the face of an action command: the look of the action registered under that command in
 * the {@link Action_mgr}.
 */
public class ActionFaceManager {

	private static final ActionFaceManager INSTANCE = new ActionFaceManager();

	public static ActionFaceManager instance() {
		return INSTANCE;
	}

	/** Null when no action is registered under the command. */
	public ActionFace getFace(String actionCommand) {
		if (actionCommand == null)
			return null;
		Action action = Action_mgr.getInstance().getAction(actionCommand);
		if (action instanceof Swing_action_base)
			return new ActionFace((Swing_action_base) action);
		return null;
	}
}
