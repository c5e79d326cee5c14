/*
 * A Swing table whose init_actions copies the application's "global-edit-action" list into a new
 * list with command and id "edit-action" and adds it to the given document; a null document does
 * nothing.
 */
package net.evvemex.ida.gui;

import fad.swingXt.action.Action_mgr;
import fad.swingXt.action.Swing_action_list;

import javax.swing.Action;

import managed_data.Managed_ui_document;

public class Managed_table extends fad.swingXt.Swing_table
{
	public Managed_table(Managed_ui_document document) 
	{
		
	}
	
	
	public void init_actions(Managed_ui_document document) 
	{
		if (document != null) 
		{		
			Swing_action_list list = Action_mgr.getInstance().getActionList("global-edit-action");
			
			Swing_action_list action_group = new Swing_action_list();
			action_group.setActionCommand("edit-action");
			action_group.setId("edit-action");
			
			for (Action action: list)
			{
				action_group.add(action);
			}		
			document.addAction(action_group);	
		}
	}
}
