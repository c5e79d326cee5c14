/*
 * Note nodes add three actions: deselect-all, copy and test-case export. One handler runs all
 * three by dispatching on its command. Deselecting sets every yes or true product selection under
 * Rating to no and re-transforms the note. Copying runs Copy_action with an id taken from the
 * parameters or from the node.
 */
package net.evvemex.ima.gui.node;

import fad.swingXt.action.Swing_action;
import fad.swingXt.binding.data.Data_model_base;

import ima.controller.Note;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;

import managed_data.Managed_document;

import net.evvemex.ida.gui.action.Copy_action;
import net.evvemex.ima.gui.action.Export_testcase_action;

import ixrerix.XML_node;

public class Note_ui_node extends Insurance_base_ui_node
{
	public Note_ui_node (Data_model_base.AbstractRecord record) { super(record); }
	public Note_ui_node (Managed_document document) { super(document); }	
	
	@Override
	protected SortedSet<Swing_action> create_actions ()
	{
		SortedSet<Swing_action> actions = super.create_actions();		
		
		actions.add(new Action_handler("cmd_deselect_all"));
		actions.add(new Action_handler("cmd_copy_document", "Kopieren"));		
		actions.add(new Action_handler("cmd_export_testcase"));
		
		return actions;
	}
	
	@Override
	public Note domain_object () { return (Note)super.domain_object(); }
		
	private boolean deselect_all ()
	{
		Note note = domain_object();
		
		// The sequence comparison matches text equal to either value, so yes or true becomes no,
		// while no, false or empty selections stay as they are.
		for (XML_node node : note.xpath("/*/Rating/Product/Selection[text() = ('yes', 'true')]"))		
			node.setText("no");
		
		note.transform(true);
		
		return true;
	}
	private boolean copy_selected_note (Map<Object, Object> extra_parameters) throws Throwable
	{
		Object id = extra_parameters.get("id");
		
		// An id in the parameters takes precedence over the node's own id.
		if (id == null)
			id = this.id;
		
		if (id != null)
		{
			// A new map is built, so the caller's parameters are not changed.
			Map<Object, Object> parameters = new HashMap<Object, Object>();
			
			// copy extra parameters
			parameters.putAll(extra_parameters);
			
			// set the id
			parameters.put("id", id);
			
			//start the copy action
			Copy_action copy_action = new Copy_action();

			return copy_action.execute(parameters);
		}
		else
		{
			// With no id from either source, the call fails and the exception propagates out of
			// doExecute.
			throw new IllegalArgumentException("Could not copy, no id given!");
		}
	}	
	
	private class Action_handler extends Swing_action
	{
		public Action_handler (String actionCommand)
		{	
			setActionCommand(actionCommand);
		}
		
		public Action_handler (String actionCommand, String actionName)
		{	
			setActionCommand(actionCommand);
			
			setName(actionName);
		}
		
		@Override
		protected boolean doExecute () throws Throwable
		{
			switch (getActionCommand())
			{			
				case "cmd_deselect_all":
					return deselect_all();
				case "cmd_copy_document":
					return copy_selected_note(getParameters());
				case "cmd_export_testcase":
					// The export action receives this handler's parameter map directly.
					return new Export_testcase_action().execute(getParameters());					
				default:
					return false;
			}
		}
	}

}
