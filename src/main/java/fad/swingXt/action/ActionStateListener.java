package fad.swingXt.action;

/**
 * Hears an {@link Action_controller} change the state of its actions.
 */
public interface ActionStateListener extends java.util.EventListener {

	/** The state of any action may have changed; listeners ask the controller again. */
	void on_state_change();

	/** The action with the command was enabled or disabled. */
	void enablementStateChanged(String actionCommand, boolean enabled);
}
