/*
 * Runs the update as a single task on a wizard page and sends the user on according to the result.
 * Each time the page is shown, the task panel is emptied, one ExecuteUpdateItem built from the
 * shared Update_manager is added and the sequence is started. The inner handler listens to that
 * item. A Throwable message switches to the error page and sets the error flag. When progress
 * ends, the executed page is shown only if no error was flagged.
 */
package net.evvemex.update.wizard;

import fad.swingXt.Swing;
import fad.swingXt.Swing_panel;
import fad.swingXt.event.Message_event_listener;
import fad.swingXt.event.Message_event_object;
import fad.swingXt.event.Progress_event_listener;
import fad.swingXt.event.Progress_event_object;
import fad.swingXt.task.TaskPanel;
import fad.swingXt.wizard.AbstractWizardPage;
import fad.swingXt.wizard.Wizard;
import fad.swingXt.wizard.WizardPage;
import fad.util.Assert;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.evvemex.update.ExecuteUpdateItem;
import net.evvemex.update.Update_manager;

public class ExecutionPage extends AbstractWizardPage
{
	/**
	 * The same panel is reused every time the page is shown, so onShowPage must empty it before
	 * adding the new item.
	 */
	private TaskPanel sequence = new TaskPanel();
	private Update_manager updateMgr;
	/**
	 * Set by a Throwable message and cleared at every progress end, so one failed run does not
	 * hide the success page of a later run.
	 */
	private boolean error = false;
	
	public ExecutionPage(Update_manager updateMgr)
	{
		super("EXECUTE_UPDATES_PAGE");
		setTitle("Updates werden ausgeführt.");
		setDescription("<html><br></html>");
		this.updateMgr = updateMgr;
	}
	
	protected JComponent create_component()
	{
		JPanel panel = new Swing_panel(new GridBagLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		GridBagConstraints constraints = Swing.makeGBC(0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL);
		constraints.weighty = 1.0;
		panel.add(sequence, constraints);
		
		return panel;
	}
	
	public void onShowPage()
	{
		super.onShowPage();
		
		sequence.removeAll();
		
		try
		{
			ExecuteUpdateItem item = new ExecuteUpdateItem(updateMgr);
			item.addMessageListener(event_handler);
			item.addProgressListener(event_handler);
			
			sequence.addSequenceItem(item);
		}
		catch (Exception ex)
		{
			// If the item cannot be built, the failure is only logged and execute still runs on
			// the emptied panel.
			Assert.debug(ex);
		}
		
		sequence.execute();
	}
	
	
	//--------------------------
	//  E v e n t   H a n d l.
	//--------------------------
	
	private final Local_event_handler event_handler = new Local_event_handler();
	
	private class Local_event_handler implements Progress_event_listener, Message_event_listener
	{
		public void on_message(Message_event_object e)
		{
			Object obj = e.getMessageObject();
			
			Wizard wizard = ExecutionPage.this.getWizard();
			
			WizardPage page = null;
			
			if (obj instanceof Throwable)
			{
				// The page registered as ERROR_PAGE must be an ErrorPage, or the cast below
				// throws.
				page = wizard.getPage("ERROR_PAGE");
				((ErrorPage)page).setThrowable((Throwable) obj);
				
				ExecutionPage.this.getWizardContainer().showView(page);
				ExecutionPage.this.error = true;
			}
		}
		
		public void on_stop_progress(Progress_event_object e)
		{
			on_progress_end(e);
		}
		
		public void on_progress_end(Progress_event_object e)
		{
			if (!ExecutionPage.this.error)
			{
				WizardPage page = null;
				
				page = ExecutionPage.this.getWizard().getPage("UPDATE_EXECUTED_PAGE");
				
				ExecutionPage.this.getWizardContainer().showView(page);
			}
			ExecutionPage.this.error = false;
		}
	}
}
