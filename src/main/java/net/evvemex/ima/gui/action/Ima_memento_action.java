/*
 * Stores the "value" parameter under the application memento child named by "child", and getChild
 * with true creates that child when it is missing. A missing parameter is stored as an empty
 * string.
 */
package net.evvemex.ima.gui.action;

import fad.app.impl.Application;
import fad.swingXt.action.Swing_action_base;

import galteza.text.Strings;

public class Ima_memento_action extends Swing_action_base {

	public Ima_memento_action() {
		setActionCommand("cmd_memento");
		setEnabled(true);
	}

	@Override
	protected boolean doExecute() throws Throwable {
		
		String child = Strings.nullToEmpty((String)getParameter("child"));
		String par_value = Strings.nullToEmpty((String)getParameter("value"));
		
		Application.getInstance().getMemento().getChild(child, true).putString("value", par_value);
		
		return true;
	}
	
	
}
