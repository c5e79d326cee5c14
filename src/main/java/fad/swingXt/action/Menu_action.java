package fad.swingXt.action;

import fad.app.impl.Application;

import javax.swing.Action;

/**
 * A subclass of swing action used within the menu hierarchy.
 * 
 */
public class Menu_action extends Swing_action {
	private Action delegate;

	/** Creates a new Menu_action without a delegate */
	public Menu_action() {
	}

	/**
	 * Defaults are copied first and parameters second, so the delegate's parameters override its
	 * defaults on equal keys.
	 */
	public Menu_action(Action delegate) {
		super();
		this.delegate = delegate;
		if (delegate instanceof Swing_action_base) {
			this.getParameters().putAll(((Swing_action_base) delegate).getDefaults());
			this.getParameters().putAll(((Swing_action_base) delegate).getParameters());
		}
	}

	@Override
	public boolean isEnabled() {
		/*
		 * The license and file commands are always enabled; all others are disabled
		 * while the application advisor disables menu actions.
		 */
		if ("cmd_license".equals(this.getDoCommand()) || "cmd_file".equals(this.getActionCommand())) {
			return true;
		} else if (!Application.app_advisor().menu_actions_enabled()) {
			return false;
		} else {
			// Once the advisor allows menu actions, the delegate decides, if there is one.
			if (delegate != null)
				return delegate.isEnabled();
			else
				return super.isEnabled();
		}
	}

	protected boolean doExecute() throws Throwable {

		if (delegate != null) {
			// The delegate runs with this action's event. The result is always true, whatever the
			// delegate does.
			delegate.actionPerformed(this.getActionEvent());
			return true;
		} else {
			return super.doExecute();
		}

	}

	@Override
	public ActionFace getFace() {
		if (this.delegate instanceof Swing_action_base)
			return ((Swing_action_base) delegate).getFace();
		else {
			return super.getFace();
		}
	}

	@Override
	public void putValue(String key, Object value) {
		// With a delegate, values live only in the delegate, so configuring the wrapper configures
		// the delegate.
		if (delegate != null) {
			delegate.putValue(key, value);
		} else {
			super.putValue(key, value);
		}
	}

	@Override
	public Object getValue(String key) {
		if (key == "enabled" && !Application.app_advisor().menu_actions_enabled()) {
			return false;
		} else if (delegate != null) {
			return delegate.getValue(key);
		} else {
			return super.getValue(key);
		}
	}
}
