package fad.swingXt.action;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.datatransfer.Clipboard;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

/**
 * Abstract base class for actions that work for the permanent focused
 * component. This implementation tracks the focused component and registers a
 * property change listener for the permanent focus property.
 */
abstract class FocusedAction extends Swing_action_base implements PropertyChangeListener {
	/**
	 * Weak references let registered actions be collected; cleared entries are pruned in
	 * updateActions.
	 */
	private static List<WeakReference<FocusedAction>> focusedActions;
	private JComponent focusedComponent;

	/**
	 * Creates a new focused action.
	 */
	public FocusedAction() {
		registerFocusedAction(this);
	}

	private static void registerFocusedAction(FocusedAction action) {
		getFocusedActions().add(new WeakReference<FocusedAction>(action));
	}

	private static List<WeakReference<FocusedAction>> getFocusedActions() {
		if (focusedActions == null) {
			focusedActions = new ArrayList<WeakReference<FocusedAction>>(1);
			// A single listener on the focus manager, added when the first action registers,
			// drives every instance.
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(
					new PropertyChangeHandler());
		}
		return focusedActions;
	}

	/**
	 * Updates the focused component using the specified component. It sets
	 * <code>comp</code> as the focused component if it is a
	 * <code>JComponent</code>; otherwise, it sets the focused component
	 * to <code>null</code>.
	 *@param comp the focused component
	 */
	private void update(Component comp) {
		setFocusedComponent((comp instanceof JComponent) ? (JComponent) comp : null);
	}

	/**
	 * Returns the component with the focus.
	 * @return the component with the focus
	 */
	public JComponent getFocusedComponent() {
		return focusedComponent;
	}

	/**
	 * Makes <code>comp</code> the currently focused component and registers
	 * <code>this</code> as a property change listener on it. If <code>comp</code> is
	 * <code>null</code>, the action is disabled.
	 * @param comp the currently focused component
	 */
	protected void setFocusedComponent(JComponent comp) {
		if (focusedComponent != null) {
			// The listener moves from the old component to the new one, so the action hears only
			// the focused component.
			focusedComponent.removePropertyChangeListener(this);
		}
		focusedComponent = comp;
		if (focusedComponent != null) {
			focusedComponent.addPropertyChangeListener(this);
		} else {
			// Without a focused JComponent, the action is disabled.
			setEnabled(false);
		}
	}

	/**
	 * Returns the clipboard used for cut and copy.
	 * @return the clipboard
	 */
	protected Clipboard getClipboard() {
		return Swing_cut_copy_paste_helper.clipboard();
	}

	protected void update() {
		update(KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner());
	}

	private static void updateActions(Component comp) {
		// Called only from the handler, which exists only after getFocusedActions has created the
		// list.
		Iterator elements = focusedActions.iterator();
		while (elements.hasNext()) {
			FocusedAction action = (FocusedAction) ((WeakReference) elements.next()).get();
			if (action == null) {
				elements.remove();
			} else {
				action.update(comp);
			}
		}
	}

	private static final class PropertyChangeHandler implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent event) {
			// Only permanent focus changes count, so a temporary focus move, such as to a popup
			// menu, keeps the current target.
			if (event.getPropertyName() == "permanentFocusOwner") {
				// The new value is null when the focus leaves the application, which disables
				// every focused action.
				updateActions((Component) event.getNewValue());
			}
		}
	}
}
