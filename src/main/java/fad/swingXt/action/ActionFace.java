package fad.swingXt.action;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * The look of an action: the values (name, icons, tool tip, mnemonic, accelerator, progress text)
 * an action shows when it has none of its own.
 */
public class ActionFace {

	public static final String PROGRESS_TEXT = "ProgressText";

	private final Map<String, Object> values = new HashMap<>();
	private final PropertyChangeSupport support = new PropertyChangeSupport(this);

	public ActionFace() {
	}

	/** The face of the action: a copy of the values it holds itself. */
	public ActionFace(Swing_action_base action) {
		// getKeys() is null while the action holds no value (a menu entry that keeps its values in
		// the action it stands for)
		Object[] keys = action.getKeys();
		for (Object key : keys == null ? new Object[0] : keys) {
			if (key instanceof String && !Swing_action_base.ID_PARAMETER_KEY.equals(key)
					&& !Action.ACTION_COMMAND_KEY.equals(key))
				values.put((String) key, ((AbstractAction) action).getValue((String) key));
		}
	}

	public Object getValue(String key) {
		return values.get(key);
	}

	public void putValue(String key, Object value) {
		Object old = values.put(key, value);
		support.firePropertyChange(key, old, value);
	}

	public int getMnemonic() {
		Object m = values.get(Action.MNEMONIC_KEY);
		return m instanceof Integer ? (Integer) m : 0;
	}

	public void setProgressText(String text) {
		putValue(PROGRESS_TEXT, text);
	}

	public String getProgressText() {
		return (String) values.get(PROGRESS_TEXT);
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		support.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		support.removePropertyChangeListener(l);
	}
}
