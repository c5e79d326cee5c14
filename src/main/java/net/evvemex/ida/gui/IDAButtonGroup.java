/*
 * Swing button group that holds a name, set by the constructor and returned unchanged by getName.
 */
package net.evvemex.ida.gui;

import javax.swing.ButtonGroup;

public class IDAButtonGroup extends ButtonGroup{

	private String name;
	public static final String BUTTON_GROUP_IDENTIFIER="IDAButtonGroup.identifier";
	
	public IDAButtonGroup(String name) {
		super();
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}

}
