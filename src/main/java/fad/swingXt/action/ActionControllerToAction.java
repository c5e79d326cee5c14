package fad.swingXt.action;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.Action;

/**
 * Shows a plain Swing action as an {@link Action_controller}: it has the action's command,
 * enables it as the action is enabled and runs it.
 */
public class ActionControllerToAction extends AbstractActionController {

	private final Action action;
	private final PropertyChangeListener enabledListener = e -> {
		if ("enabled".equals(e.getPropertyName()))
			fireEnabledChanged(command(), Boolean.TRUE.equals(e.getNewValue()));
	};

	public ActionControllerToAction(Action action) {
		this.action = action;
		if (action != null)
			action.addPropertyChangeListener(enabledListener);
	}

	private String command() {
		return action == null ? null : (String) action.getValue(Action.ACTION_COMMAND_KEY);
	}

	public Action getAction() {
		return action;
	}

	@Override
	public boolean hasAction(String actionCommand) {
		return action != null && actionCommand != null && actionCommand.equals(command());
	}

	@Override
	public boolean isEnabled(String actionCommand) {
		return hasAction(actionCommand) && action.isEnabled();
	}

	/**
	 * A framework action runs with the parameters; any other action gets an action event whose
	 * source is the parameters' source.
	 */
	@Override
	public boolean execute(String actionCommand, Map<Object, Object> parameters) throws Throwable {
		if (action == null || !action.isEnabled())
			return false;
		if (action instanceof Swing_action_base)
			return ((Swing_action_base) action).execute(parameters);
		Object source = parameters != null ? parameters.get(Swing_action_base.SOURCE_PARAMETER_KEY) : null;
		action.actionPerformed(new ActionEvent(source != null ? source : this, ActionEvent.ACTION_PERFORMED, actionCommand));
		return true;
	}

	@Override
	public ActionFace getFace(String actionCommand) {
		if (action instanceof Swing_action_base)
			return new ActionFace((Swing_action_base) action);
		return super.getFace(actionCommand);
	}

	@Override
	public void dispose() {
		if (action != null)
			action.removePropertyChangeListener(enabledListener);
		super.dispose();
	}
}
