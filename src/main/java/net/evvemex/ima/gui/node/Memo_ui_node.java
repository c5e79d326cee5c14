/*
 * Memo nodes keep the base actions unchanged but reject the open command as a popup action. A
 * private handler can print the memo: it makes the memo the print target and runs Print_action
 * with asynchronous execution off.
 */
package net.evvemex.ima.gui.node;

import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.binding.data.Data_model_base;

import ima.controller.Memo;

import java.util.Map;
import java.util.SortedSet;

import net.evvemex.ima.gui.action.Print_action;

public class Memo_ui_node extends IMA_ui_node
{
	public Memo_ui_node (Data_model_base.AbstractRecord record) { super(record); }
	public Memo_ui_node (Memo memo) { super(memo); }

	@Override
	public Memo domain_object () { return (Memo)super.domain_object(); }
	
	@Override
	protected boolean is_valid_popup_action (Swing_action_base popup_action)
	{
		// Only cmd_open is excluded here; a null command would throw a NullPointerException in
		// this string switch.
		switch (popup_action.getActionCommand())
		{
			case "cmd_open":
				return false;
			default:
				return super.is_valid_popup_action(popup_action);
		}
	}
	
	@Override
	protected SortedSet<Swing_action> create_actions ()
	{
		return super.create_actions();
	}
	
	
	private class Action_handler extends Swing_action
	{
		public Action_handler (String actionCommand)
		{	
			setActionCommand(actionCommand);
		}
		
		@Override
		protected boolean doExecute () throws Throwable
		{
			switch (this.getActionCommand())
			{
				case "cmd_print":
					return print(this.getParameters());				
				default:
					return false;
			}
		}
				
		private boolean print (Map<Object, Object> parameters) throws Throwable
		{
			parameters.put("__domainObjectTarget__", domain_object());
			
			// include the print action's own parameters
			Print_action printAction = new Print_action();
			printAction.setAsyncExecutionEnabled(false);	
			// Print_action's own entries override same-named entries already in the map, the print
			// target included.
			parameters.putAll(printAction.getParameters());
			
			// start execution
			printAction.execute(parameters);
			
			return true;
		}
	}
}
