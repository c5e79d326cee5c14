/*
 * Letter nodes offer a send action that turns the letter into an outgoing email. For that command
 * LetterHandler calls create_email. It prints the letter through doPrint, then fetches the
 * Document whose Source is the letter's id. It builds and stores a Mail_outgoing with that
 * Document attached, then opens the mail. Every handler run also records the parent UI document,
 * and the first run registers a post-store listener that re-transforms that parent with the
 * handler's parameters.
 */
package net.evvemex.ima.gui.node;

import fad.app.impl.dialog.Message_dialog;
import fad.swingXt.action.Swing_action;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.binding.data.Predicate;
import fad.util.LogUtils;

import ima.controller.Letter;
import ima.controller.Mail_outgoing;

import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import managed_data.File_line;
import managed_data.IDADocumentListener;
import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.Managed_fetch_request;
import managed_data.Managed_ui_document;

import net.evvemex.ida.gui.action.Managed_abstract_action;
import net.evvemex.ida.gui.action.Open_action;
import net.evvemex.ima.gui.action.Print_action;
import net.evvemex.xml.om.types.Archive_document;

public class Letter_ui_node extends IMA_ui_node
{
	public Letter_ui_node (Data_model_base.AbstractRecord record) { super(record); }
	public Letter_ui_node (Letter letter) { super(letter); }
	
	@Override
	public Letter domain_object () { return (Letter)super.domain_object(); }

	@Override
	protected SortedSet<Swing_action> create_actions ()
	{
		SortedSet<Swing_action> actions = super.create_actions();
		
		actions.add(new LetterHandler("cmd_create_email", "Versenden"));
		
		return actions;
	}	
	
	@Override
	public Swing_action[] getPopupActions ()
	{
		return new Swing_action[] {
				new LetterHandler("cmd_open", "Öffnen"),				
				new LetterHandler("cmd_delete", "Löschen"),
		};
	}
	
	/**
	 * Changes the given map in place, so when it is the handler's own parameter map, the added
	 * entries stay there for the post-store transform.
	 */
	private boolean doPrint (Map<Object, Object> parameters) throws Throwable
	{		
		parameters.put("__domainObjectTarget__", domain_object());
		
		// include the print action's own parameters
		Print_action printAction = new Print_action();
		// Turned off so that printing runs within this call instead of in the background.
		printAction.setAsyncExecutionEnabled(false);	
		// Added after the target, so on any key both maps define, including __domainObjectTarget__
		// or print_open, Print_action's value wins.
		parameters.putAll(printAction.getParameters());
		
		// start execution
		printAction.execute(parameters);
		
		return true;
	}	
	
	public class LetterHandler extends Managed_abstract_action
	{
		private Managed_ui_document post_store_parent;
		/**
		 * Keeps later runs of the same handler from adding more listeners to the document.
		 */
		private boolean post_store_listener_added;
		
		LetterHandler (String actionCommand, String actionName)
		{
			super(actionCommand);
			
			if (actionName != null) setName(actionName);
		}
		
		@Override
		public boolean doExecute () throws Throwable
		{
			
			try
			{
				if ("cmd_print".equals(getActionCommand())) 				
					return doPrint(this.getParameters());
				
				if ("cmd_create_email".equals(getActionCommand())) 				
					return create_email(this.getParameters());	
				
				return false;	
			}
			finally
			{			
				// This runs after every execution, including failures and commands that were not
				// handled. Only the first run registers a listener for this action. After the letter
				// is stored, that listener re-transforms the parent document captured by the latest
				// run, using this action's parameters.
				post_store_parent = parent_ui_document().get();
				
				if (!post_store_listener_added)
				{
					post_store_listener_added = true;
					Letter_ui_node.this.getMNDocument().addDocumentListener(new IDADocumentListener()
					{								
						public void onPostStore (Managed_document document)
						{				
							// getParameters() is read at store time, so the transform sees the
							// parameter map as it is then, not as it was at registration.
							post_store_parent.transform(getParameters());						
						}  		
					});	
				}
			}
		}
	}

	/**
	 * Always returns true: any failure, such as an empty lookup or a missing Kunde relation, is
	 * caught and shown as an error dialog rather than reported to the caller.
	 */
	private boolean create_email (Map<Object, Object> parameters) 
	{	
		try 
		{			
			parameters.put("print_open", false);
			
			this.doPrint(parameters);			
			
			parameters.put("context", 
					domain_object().xpath_val("/*/@id"));
			
			Managed_fetch_request managed_fetch_request = 
					new Managed_fetch_request.ManagedDocumentFetchRequest<>("Document");		
			
			managed_fetch_request.add(
					new fad.swingXt.binding.data.Predicate("Source", 
							"eq", 
							domain_object().id().absolute_id()));
			
			// Matches Documents whose Source equals the letter's absolute id; an empty result
			// makes get(0) throw into the catch, and with several matches only the first is
			// attached.
			List<?> fetch_result = 
					managed_fetch_request.execute();
			
			Archive_document archive_document = (Archive_document)fetch_result.get(0);									
			
			String mail_outgoing_config = "evvemex/ima/mail/outgoing/1.1/config.xml";
			
			Managed_configuration mail_outgoing_config_document = 
					Managed_configuration.config_by_path(mail_outgoing_config);			
			
			Mail_outgoing mail_outgoing = 
					(Mail_outgoing)mail_outgoing_config_document.create();										
			
			mail_outgoing.turn_into(Managed_document.StateType.RICH);
			
			mail_outgoing.set("Type", "outgoing");			
			mail_outgoing.set("Subject", domain_object().get("Betreff", true));
			
			mail_outgoing.add_reference("Attachment", archive_document.id().absolute_id());	   	
	    	
	    	// get(0) needs at least one Kunde relation, even when an Anbieter is used as the
	    	// receiver below.
	    	String customer = domain_object().getRelational("Kunde").get(0).get("id", true).toString();
	    	
	    	List relational = domain_object().getRelational("Anbieter");
	    	
	    	//set first company as Receiver, if no company, set customer
	    	if (relational.size() != 0) {
	    		mail_outgoing.add_reference("Receiver_to", ((Managed_document)relational.get(0)).get("id", true).toString());
	    	}
	    	else {
	    		mail_outgoing.add_reference("Receiver_to", customer);
	    	}
	    	
	    	mail_outgoing.transform(true, parameters);
	    	mail_outgoing.setChanged();
	    	mail_outgoing.assign();
			mail_outgoing.store(File_line.file_line("create_email"));
			
			Open_action open_action = new Open_action();
			// id and config are set after the copied parameters, so they point at the new mail
			// instead of at any earlier entries with those keys.
			open_action.putParameters(parameters);
			open_action.putParameter("id", mail_outgoing.id().absolute_id());
			open_action.putParameter("config", mail_outgoing_config_document.getConfigFileName());
			open_action.execute();		
		} 
		catch (Throwable e) 
		{													
			new Message_dialog("Fehler bei Erstellung der E-Mail", 
	            	"Die E-Mail konnte nicht erstellt werden." +
	            	"\nAlternativ können Sie den Brief drucken und in einer E-Mail als Anhang wählen.", 
	            	LogUtils.ERROR.intValue()).show();
		}
		
		return true;	
	}
}
