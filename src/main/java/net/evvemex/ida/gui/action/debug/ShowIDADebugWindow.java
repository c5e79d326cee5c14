/*
 * Swing action whose constructors pass an optional name and icon on to the base action, and whose
 * execution step returns false.
 */
package net.evvemex.ida.gui.action.debug;

import fad.swingXt.action.Swing_action_base;

import javax.swing.Icon;

public class ShowIDADebugWindow extends Swing_action_base {

	public ShowIDADebugWindow() {

	}

	public ShowIDADebugWindow(String name, Icon icon) {
		super(name, icon);
	}

	public ShowIDADebugWindow(String name) {
		super(name);
	}

	protected boolean doExecute() {
		return false;
	}

}
