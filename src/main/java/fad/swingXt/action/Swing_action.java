/*
 * Runs its command through an attached Action_controller, through the global Action_dispatcher, or
 * by calling its own listeners. The command it controls is the do-command if one is set, else the
 * action command; that command decides the face and enabled state taken from the controller. A
 * weakly referencing listener on the controller forwards state, enablement and property changes to
 * this action. Equality and hash code follow the id when one is set.
 */
package fad.swingXt.action;

import fad.util.WeakPropertyChangeListener;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.Optional;
import java.util.Vector;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.Icon;

public class Swing_action extends Swing_action_base {
	
	private static final long serialVersionUID = 1L;
	public static final String ACTION_PARAMETER_VALUE = "value";

	/**
	 * ActionListeners that are called only when there is no controller and the dispatcher is
	 * turned off.
	 */
	private Vector listeners = new Vector();
	private boolean update = false;
	private boolean useDispatcher = true;
	private String doCommand = "";
	private WeakPropertyChangeListener weakListener;
	/**
	 * Static, so every instance shares the focus manager taken when the class loads.
	 */
	private static KeyboardFocusManager fmgr = KeyboardFocusManager.getCurrentKeyboardFocusManager();
	private ActionControllerListener controllerListener;

	/**
	 * Looks the controller up again for this action command; weakListener holds it for the focus
	 * manager but is not registered there, so a controller once given stays.
	 */
	private PropertyChangeListener focusOwnerListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent e) {
			Action_controller cont = Action_dispatcher.getInstance().getActionController(getActionCommand(), this);
			setController(cont);
		}
	};

	public Swing_action () {
		super();
		init();
	}

	public Swing_action(String id, String cmd) {
		super(id, cmd);
		init();
	}

	/**
	 * init runs again after the flag is set; it only resets the enabled and update state.
	 */
	public Swing_action(String id, String cmd, boolean useDispatcher) {
		this(id, cmd);
		this.useDispatcher = useDispatcher;
		init();
	}

	public Swing_action(String id, Icon icon) {
		super(id, icon);
		init();
	}

	public Swing_action (String id) {
		super(id);
		init();
	}

	protected void setController(Component component, boolean forFocusDialog) {
		Action_controller cont = Action_dispatcher.getInstance().getActionController(getActionCommand(), component);
		setController(cont);
	}

	public void setController(Component component) {
		setController(component, true);
	}

	protected ActionControllerListener createControllerListener() {
		return new ActionControllerListener(this);
	}

	protected ActionControllerListener getControllerListener() {
		if(controllerListener == null)
			controllerListener = createControllerListener();
		return controllerListener;
	}

	/**
	 * Clearing the face makes getFace look it up again for the new command.
	 */
	public void setDoCommand(String cmd) {
		if (cmd == null)
			doCommand = "";
		else
			doCommand = cmd;
		
		setFace(null);		
	}

	/**
	 * An empty do-command is reported as null, so callers only need to test for null.
	 */
	public String getDoCommand() {
		if (doCommand == null || doCommand.length() == 0)
			return null;
		else
			return doCommand;
	}

	/**
	 * The command the controller is asked about: the do-command if one is set, else the action command.
	 */
	String controlled_command() {
		return getDoCommand() != null ? getDoCommand() : getActionCommand();
	}

	@Override
	public ActionFace getFace() {
		ActionFace af = null;
		// Lookup order: a face registered for the action command comes first. Failing that, when a
		// do-command is set, a face registered for it is used, then the controller's face for it.
		// setFace(null) results when none is found.
		if (!hasFace() && (af = faceMgr.getFace(getActionCommand())) != null)
			setFace(af);
		else if (!hasFace() && getDoCommand() != null) {
			ActionFace daf = ActionFaceManager.instance().getFace(getDoCommand());
			if (daf == null) {
				// no registered face: ask the controller of the do-command
				Action_controller cont = Action_dispatcher
						.getInstance().getActionController(getDoCommand(), getSource());

				if (cont != null)
					daf = cont.getFace(getDoCommand());
			}

			setFace(daf);
		}

		return super.getFace();
	}

	private Optional<Supplier<Action_controller>> controller_supplier = Optional.empty();
	
	private Action_controller controller;

	public void setController(Action_controller cont) {
		// The listener is detached from the old controller first, so that controller stops driving
		// this action.
		if (getController() != null) {
			getController().removeStateListener(getControllerListener());
			getController().removePropertyChangeListener(getControllerListener());
		}
		controller = cont;
		// Turning updates on disables the action; the lines below then set the controller's real
		// enabled state. Without a controller the action is simply enabled.
		setUpdateEnabled(cont != null);

		if (cont != null) {
			cont.addStateListener(getControllerListener());
			cont.addPropertyChangeListener(getControllerListener());
			String usedCmd = controlled_command();
			ActionFace af = cont.getFace(usedCmd);
			if (af != null)
				setFace(af);
			setEnabled(cont.isEnabled(usedCmd));
		}
		else 
			setEnabled(true);	
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}

	public Action_controller getController() {
		return controller;
	}

	/**
	 * Acts only on a change of the flag: switching on wraps the focus listener weakly and disables
	 * the action, while switching off only clears the flag.
	 */
	public void setUpdateEnabled(boolean b) {
		boolean old = update;
		if (b && !old) {
			weakListener = new WeakPropertyChangeListener(focusOwnerListener, fmgr);
			setEnabled(false);
			update = true;
		} else if (!b && old) {
			update = false;
		}
	}

	public void init() {
		setEnabled(true);
		setUpdateEnabled(false);
	}

	public void addActionListener(ActionListener l) {
		listeners.addElement(l);
	}	

	public void removeActionListener(ActionListener l) {
		listeners.remove(l);
	}

	@Override
	protected boolean doExecute() throws Throwable {		
		String id = getActionCommand();
		// doCommand is never null, since setDoCommand maps null to "".
		if (!doCommand.isEmpty())
			id = doCommand;
		
		if (getController() == null) {
			if (useDispatcher)
				return Action_dispatcher.getInstance().execute(id, getParameters(), getSource());
			else {
				for (int i = 0; i < listeners.size(); i++)
					((ActionListener)listeners.get(i)).actionPerformed(
							(ActionEvent)getParameter("__actionEvent__"));
				return true;
			}
		} else if (getController() != null && getController().hasAction(id) && getController().isEnabled(id))
			return getController().execute(id, getParameters());
		else
			return false;
	}

	@Override
	public Action clone() throws CloneNotSupportedException {
		return (Action) super.clone();
	}

	private static class ActionControllerListener implements ActionStateListener,
			PropertyChangeListener {
		/**
		 * The weak reference keeps a long-lived controller from holding this action in memory;
		 * once the action is collected, every callback returns without doing anything.
		 */
		private final WeakReference<Swing_action> action;

		public ActionControllerListener(Swing_action a) {
			action = new WeakReference<Swing_action>(a);
		}

		@Override
		public void on_state_change() {
			Swing_action a = action.get();
			if(a == null) return;
			Action_controller c = a.getController();
			if(c == null) return;
			a.setEnabled(c.isEnabled(a.controlled_command()));
		}
		
		@Override
		public void enablementStateChanged(String cmd, boolean enabled) {
			Swing_action a = action.get();
			if (a != null && cmd != null && cmd.equals(a.controlled_command())) {
				a.setEnabled(enabled);
				a.setFace(a.controller.getFace(cmd));
				// A null property name tells bean listeners that any property may have changed, so
				// they refresh everything.
				a.firePropertyChange(null, null, null);
			}
		}

		@Override
		public void propertyChange(PropertyChangeEvent e) {
			Swing_action a = action.get();
			if (a == null)
				return;
			// The selected state is applied to this action; every other property change is fired
			// again as this action's own.
			if (e.getPropertyName() == Action.SELECTED_KEY)
				a.setSelected((Boolean) e.getNewValue());
			else
				a.firePropertyChange(e.getPropertyName(), e.getOldValue(),
						e.getNewValue());
		}
	}

	@Override
	public int hashCode() {
		// Actions with the same id are equal and hash alike; with no id, both fall back to the
		// superclass.
		return getId() != null ? getId().hashCode() : super.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = super.equals(obj);
		if (getId() != null && (obj instanceof Swing_action))
			result = getId().equals(((Swing_action)obj).getId());
		return result;
	}

}
