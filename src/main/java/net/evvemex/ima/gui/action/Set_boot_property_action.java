/*
 * Sets one application boot property from the "property" and "value" parameters and stores the
 * boot properties immediately.
 */
package net.evvemex.ima.gui.action;

import fad.app.impl.Application;
import fad.app.impl.Application_boot_properties;
import fad.swingXt.action.Swing_action;

import galteza.text.Strings;

import net.evvemex.ima.IMA_app_advisor;

@SuppressWarnings("serial")
public class Set_boot_property_action extends Swing_action {
	
	public Set_boot_property_action() {
		setActionCommand("cmd_set_boot_property");
	}

	@Override
	protected boolean doExecute() {
		IMA_app_advisor app_advisor = (IMA_app_advisor) Application.app_advisor();
		Application_boot_properties boot_props = new Application_boot_properties(app_advisor);
		// String.valueOf turns a missing parameter into the text "null", so nullToEmpty never sees
		// null here.
		String name = String.valueOf(getParameter("property"));
		String nullToEmpty = Strings.nullToEmpty(name);
		// A missing value is likewise stored as the text "null".
		String value = String.valueOf(getParameter("value"));
		boot_props.set_property(nullToEmpty, value);
		boot_props.store();
		
		return true;
	}

}
