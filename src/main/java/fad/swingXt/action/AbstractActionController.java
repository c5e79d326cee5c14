package fad.swingXt.action;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listener handling of an {@link Action_controller}; subclasses answer which actions they
 * have, enable and run.
 */
public abstract class AbstractActionController implements Action_controller {

	private final List<ActionStateListener> stateListeners = new CopyOnWriteArrayList<>();
	private final PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);

	public AbstractActionController() {
	}

	/** The face registered for the command, if any. */
	@Override
	public ActionFace getFace(String actionCommand) {
		return ActionFaceManager.instance().getFace(actionCommand);
	}

	@Override
	public void addStateListener(ActionStateListener listener) {
		if (listener != null && !stateListeners.contains(listener))
			stateListeners.add(listener);
	}

	@Override
	public void removeStateListener(ActionStateListener listener) {
		stateListeners.remove(listener);
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertySupport.addPropertyChangeListener(listener);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertySupport.removePropertyChangeListener(listener);
	}

	/** Tells the listeners that the action with the command is now enabled or not. */
	public void fireEnabledChanged(String actionCommand, boolean enabled) {
		for (ActionStateListener l : stateListeners)
			l.enablementStateChanged(actionCommand, enabled);
	}

	/** Tells the listeners that any action's state may have changed. */
	public void fire_on_state_change() {
		for (ActionStateListener l : stateListeners)
			l.on_state_change();
	}

	protected void firePropertyChange(String name, Object oldValue, Object newValue) {
		propertySupport.firePropertyChange(name, oldValue, newValue);
	}

	/** Drops all listeners. */
	@Override
	public void dispose() {
		stateListeners.clear();
		for (PropertyChangeListener l : propertySupport.getPropertyChangeListeners())
			propertySupport.removePropertyChangeListener(l);
	}
}
