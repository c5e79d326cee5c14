package fad.swingXt.action;

import java.beans.PropertyChangeListener;
import java.util.Map;

/**
 * Runs actions by their command on behalf of a component, a view or a node, and tells whether it
 * has and enables them. Actions bound to the controller follow its state through the listeners.
 */
public interface Action_controller {

	boolean hasAction(String actionCommand);

	boolean isEnabled(String actionCommand);

	boolean execute(String actionCommand, Map<Object, Object> parameters) throws Throwable;

	/** The look (name, icon, ...) the controller gives the action, or null. */
	ActionFace getFace(String actionCommand);

	void addStateListener(ActionStateListener listener);

	void removeStateListener(ActionStateListener listener);

	void addPropertyChangeListener(PropertyChangeListener listener);

	void removePropertyChangeListener(PropertyChangeListener listener);

	void dispose();
}
