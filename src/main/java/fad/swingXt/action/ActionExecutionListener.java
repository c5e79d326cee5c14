package fad.swingXt.action;

/**
 * Hears an action run: called before and after its execution.
 */
public interface ActionExecutionListener {

	void preExecution(Swing_action_base action);

	void postExecution(Swing_action_base action);
}
