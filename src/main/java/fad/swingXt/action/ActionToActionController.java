package fad.swingXt.action;

/**
 * A Swing action that runs one command of an {@link Action_controller} and is enabled as the
 * controller enables that command.
 */
public class ActionToActionController extends Swing_action {

	private static final long serialVersionUID = 1L;

	public ActionToActionController(Action_controller controller, String actionCommand) {
		super();
		setActionCommand(actionCommand);
		setController(controller);
	}
}
