package net.evvemex.ima.gui.node;

import fad.collection.Insertion_order_set;
import fad.swingXt.action.Swing_action;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.node.UI_node_action_base;
import fad.swingXt.node.UI_node_context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.SortedSet;

import net.evvemex.idif.NativeServiceManager;
import net.evvemex.ima.gui.action.Print_action;
import net.evvemex.xml.om.types.News;

public class News_ui_node extends IMA_ui_node
{	
	public static final String ACTION_MAIL = "cmd_mail";
	
	public News_ui_node (Data_model_base.AbstractRecord record) { super(record); }
	public News_ui_node (News news) { super(news); }
	

	/**
	 * A missing "Gelesen" value counts as unread. A non-Boolean value throws ClassCastException.
	 */
	public boolean isReaded ()
	{
		Object value = getMNDocument().get("Gelesen");
		
		if (value == null) return false;
		
		return (Boolean)value;
	}

	/**
	 * A missing "Archiv" value counts as not archived.
	 */
	protected boolean getArchive ()
	{
		Object value = getMNDocument().get("Archiv");
		
		if (value == null) return false;
		
		return (Boolean)value;
	}
	
	@Override
	protected SortedSet<Swing_action> create_actions ()
	{
		Boolean isInvers = ((News)domain_object()).xpath_bool("TypeName='INVERS'");
		// Insertion order is kept, so the menu shows actions in the order they are added below.
		SortedSet<Swing_action> news_actions = new Insertion_order_set<Swing_action>();
		
		if (domain_object() == null)
			return news_actions;
		
		//generate actions:
		NewsAction Action_flag_unread = new NewsAction(
				"cmd_flag_unread",
				"Als ungelesen markieren");
		NewsAction Action_flag_read = new NewsAction(
				"cmd_flag_read",
				"Als gelesen markieren");		
		NewsAction Action_flag_archive = null;
		// Exactly one archive toggle is offered, depending on the current "Archiv" flag.
		if (!getArchive()) 
		{
			Action_flag_archive = new NewsAction(
					"cmd_flag_archive",
					"Archivieren");
		}
		else 
		{
			Action_flag_archive = new NewsAction(
					"cmd_flag_unarchive", 
			    	"Aus Archiv entfernen");
		}
		NewsAction Action_open_news = null;
		NewsAction Action_mail = null;
		Print_action printAction = null;
		
		// INVERS news get only a print action. All other news get open-in-browser and mail-link
		// actions.
		if (!isInvers) 
		{
			Action_open_news = new NewsAction(
					"cmd_open", 
			    	"Im Browser öffnen");
			
			//Mail news
			Action_mail = new NewsAction("cmd_mail", "Link per E-Mail weiterleiten");
		}
		
		if (isInvers) 
		{
			printAction = new Print_action();
			printAction.putParameter("__domainObjectTarget__", domain_object());			
			printAction.putParameter("source", "formatter:news");
		}
	    		    			    
		//set actions into news_actions set:		
		news_actions.add(Action_flag_unread);
		news_actions.add(Action_flag_read);
		news_actions.add(Action_flag_archive);
		
		if (!isInvers) 
		{
			news_actions.add(Action_open_news);
			news_actions.add(Action_mail);
		}
		if (isInvers) 
		{
			news_actions.add(printAction);
		}
		
		return news_actions;
	}

	@Override
	public boolean isActionPerNodeEnabled (String actionCommand)
	{
		// Both archive toggles are always enabled per node, whatever the superclass decides.
		if ("cmd_flag_archive".equals(actionCommand)) return true;
		if ("cmd_flag_unarchive".equals(actionCommand)) return true;
		
		return super.isActionPerNodeEnabled(actionCommand);
	}	
	
	/**
	 * Applies its command to every node from the context iterator. All of those nodes must be
	 * News_ui_node.
	 */
	public static class NewsAction extends UI_node_action_base
	{
		public NewsAction (String command, String name)
		{
			this(UI_node_context.global_ui_node_context(), command, name);
		}

		public NewsAction (UI_node_context ui_node_context, String command, String name)
		{
			super(ui_node_context);
			setName(name);
			setActionCommand(command);
		}

		public NewsAction (UI_node_context ui_node_context)
		{
			super(ui_node_context);			
		}		
		
		/**
		 * The copy for another context keeps the name and command.
		 */
		@Override
		protected UI_node_action_base create_ui_node_action (UI_node_context ui_node_context)
		{
			NewsAction action = new NewsAction(ui_node_context);
			action.setName(this.getName());
			action.setActionCommand(getActionCommand());
			
			return action;
		}		
		
		@Override
		public boolean doExecute () throws Throwable
		{			
			for (Iterator<?> iterator = ui_node_context().current_node_iterator(); iterator.hasNext();)
			{
				News_ui_node ui_node = (News_ui_node)iterator.next();
				
				// Stops at the first node whose subaction returns false.
				if (!execute_subaction(ui_node)) 
					return false;
			}

			return true;
		}
		
		private boolean execute_subaction (News_ui_node ui_node) throws UnsupportedEncodingException
		{
			News news = (News)ui_node.domain_object();			
			String action_command = getActionCommand();
			
			if ("cmd_open".equals(action_command))
			{
				String link = (String)news.get("Link");
				
				NativeServiceManager.getServiceManager().getLaunchService().open(link);
				
				return true;
			}
			
			if ("cmd_flag_unread".equals(action_command))			
			{
				news.flagAsUnread();
				return true;
			}			
			
			if ("cmd_flag_read".equals(action_command))			
			{
				news.flagAsRead();
				return true;
			}						
			
			if ("cmd_flag_archive".equals(action_command))			
			{
				news.setArchive(true);
				return true;
			}	
			
			if ("cmd_flag_unarchive".equals(action_command))			
			{
				news.setArchive(false);
				return true;
			}	
			
			if (News_ui_node.ACTION_MAIL.equals(action_command))
			{
				String link = ((String)news.get("Link"));
				String subject = ((String)news.get("Titel"));				
				// URLEncoder turns spaces into "+", which mailto does not read as a space. "Neue
				// Preise" becomes "Neue%20Preise".
				String encoded_subject = URLEncoder.encode(subject, "utf-8").replace("+", "%20");
				
				String mailTo = "mailto:?subject=" + encoded_subject + "&body=" + link;
				
				NativeServiceManager.getServiceManager().getLaunchService().open(mailTo);
				
				return true;
			}
			
			// Unknown commands count as success, so the loop keeps going.
			return true;
		}
	}
}
