/*
 * Mail nodes offer a send action only while the mail's State is a String other than send or
 * sended. MailHandler runs the sending in a task that a progress dialog displays. The task gathers
 * the selected mails, passes them to a Send_mails_helper through doSend, and keeps the mails and
 * the result in the handler's fields. on_post_execution then reads those fields. After a
 * successful send of at least one mail, it closes the active view and shows a modal confirmation
 * on the event thread.
 */
package net.evvemex.ima.gui.node;

import fad.app.IApplicationWindow;
import fad.app.impl.dialog.Message_dialog;
import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.Swing;
import fad.swingXt.action.Swing_action;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.event.Swing_progress_event_listener;
import fad.swingXt.node.UI_node_action_base;
import fad.swingXt.node.UI_node_context;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;

import fusion.lang.Objects;

import ima.controller.Mail;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import javax.swing.JDialog;

import net.evvemex.ima.gui.action.Send_mails_helper;

public class Mail_ui_node extends IMA_ui_node
{
	public Mail_ui_node (Data_model_base.AbstractRecord record) { super(record); }
	public Mail_ui_node (Mail mail) { super(mail); }
	
	@Override
	protected SortedSet<Swing_action> create_actions ()
	{
		SortedSet<Swing_action> actions = super.create_actions();
		
		// A null or non-String State adds no send action, because instanceof is false for it.
		Object state = domain_object().get("State");
		
		if (state instanceof String)						
			if (!(((String)state).equals("send") || ((String)state).equals("sended")))
				actions.add(new MailHandler("cmd_send", "Versenden"));
		
		return (actions);
	}
	
	/**
	 * The boolean returned here becomes the handler's result, which gates the confirmation.
	 */
	protected boolean doSend (Send_mails_helper helper) throws Throwable
	{
		return helper.send();
	}
	
	@Override
	public boolean isActionPerNodeEnabled (String actionCommand)
	{
		if ("cmd_send".equals(actionCommand))
			return false;
		
		return super.isActionPerNodeEnabled(actionCommand);
	}

	@Override
	public Mail domain_object () { return (Mail)super.domain_object(); }
	
	public class MailHandler extends UI_node_action_base implements Swing_progress_event_listener
	{
		public MailHandler (String command, String name)
		{
			this(command, name, UI_node_context.global_ui_node_context());
		}
		
		public MailHandler (String command, String name, UI_node_context ui_node_context)
		{
			super(ui_node_context);			
			
			setName(name);
			setActionCommand(command);
		}
				
		@Override
		public boolean doExecute () throws Throwable
		{		
			Task_base start_impl = new Task_base()
			{
				@Override
				protected void asyncExecution () throws Throwable
				{
					mails = new ArrayList<Mail>();
					mails.addAll(Arrays.asList(getSelectedMails()));					
					// getSelectedMails is called a second time, so the helper gets its own array;
					// the task is passed as both of its first two arguments. For any command other
					// than cmd_send, result is not assigned.
					helper = new Send_mails_helper(this, this, getSelectedMails());
										
					if ("cmd_send".equals(getActionCommand())) 				
						result = doSend(helper);						
				}
			};
			
			// listen to the sending progress
			start_impl.addProgressListener(this);			
			
			// display the action progress
			new Progress_dialog(parent_app_window(), 
					new Task[] {start_impl}).showPage();						
			
			// Returns true whatever the send outcome; the outcome itself is kept in result for
			// on_post_execution.
			return true;
		}
		
		@Override
		protected void on_post_execution ()
		{
			if (!result)
				return;
			
			if (mails.size() == 0)
				return;
			
			// Entries are copied into a new map before work is handed to the event thread, so the
			// lambda reads them even if the parameter map changes afterwards.
			Map<Object, Object> params = new HashMap<>();
			params.putAll(this.getParameters());
			
			Swing.dispatch_to_edt(() -> {
				
				Window source = (Window)params.get("__window_source__");
				IApplicationWindow window = window_manager().getAppWindow(source);				
				
				String title = "Die Nachricht wurde verschickt";
				String message = "Die Nachricht wurde verschickt.\nDie Nachricht \"%s\" wurde verschickt. Zum Fortfahren Weiter klicken.";				
				
				// With one mail, the message is formatted with that mail's description; with two
				// or more, the plural text names none of them.
				if (mails.size() != 1) 
				{					
					title = "Die Nachrichten wurden verschickt";
					message = "Die Nachrichten wurden verschickt.\nDie Nachrichten wurden verschickt. Zum Fortfahren Weiter klicken.";								
				}
				else 
				{
					message = String.format(message, mails.get(0).description());
				}				
				
				Message_dialog dialog = new Message_dialog(title, window, message);			
				dialog.getAlertMessagePage().finish_action().setName("Weiter");			
				window.getPage().close(window.getPage().getActiveView());	
				((JDialog)dialog.getComponent()).setModal(true);					
				dialog.show();	
			});			
		}		
		
		@Override
		protected UI_node_action_base create_ui_node_action (UI_node_context ui_node_context)
		{
			 // Copies keep this handler's command and name but are bound to the given context.
			 return new MailHandler(this.getActionCommand(), this.getName(), ui_node_context);
		}
		
		private Send_mails_helper helper;
		private List<Mail> mails;
		private boolean result;
	}

	/**
	 * Falls back to this node's own mail when there are no processing objects. The cast is
	 * unchecked, so a non-Mail element fails at toArray with an ArrayStoreException.
	 */
	private Mail[] getSelectedMails ()
	{
		@SuppressWarnings("unchecked")
		List<Mail> collection = (List<Mail>)Objects.cast(getProcessingDomainObjects());
		
		if (collection == null || collection.size() == 0) 
		{
			return new Mail[] {domain_object()};
		} 
		else 
		{
			return collection.toArray(new Mail[collection.size()]);
		}			
	}
}
