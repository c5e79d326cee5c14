/*
 * Shows the update wizard in a dialog and adapts its buttons to the update manager's status and to
 * the current page. The first close request finishes or cancels the wizard and sets a flag, so the
 * next request closes the window. A background button, built only in the download states, hands
 * the running download to the manager.
 */
package net.evvemex.update;

import fad.app.IApplicationPage;
import fad.app.IApplicationWindow;
import fad.app.IPageDescriptor;
import fad.swingXt.wizard.DefaultWizardContainer;
import fad.swingXt.wizard.Wizard;
import fad.swingXt.wizard.WizardDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;

import net.evvemex.update.wizard.DownloadPage;
import net.evvemex.update.wizard.UpdateWizard;

public class UpdateDialog extends WizardDialog 
{
	/**
	 * Set once finishing, cancelling or backgrounding has begun; after that close() calls
	 * super.close() directly.
	 */
	private boolean close         = false;
	public static String BACKGROUND_COMMAND = "cmd_background";
	private Update_manager updateMgr;
	
	public UpdateDialog(IApplicationWindow win, Update_manager updateMgr)
	{
		super(win);
		this.updateMgr = updateMgr;
		
	    getWindowConfigurer().setInitialWidth(600);
	    getWindowConfigurer().setInitialHeight(420);
	    getWindowConfigurer().setTitle("Aktualisierung");
	    setWizard(new UpdateWizard(updateMgr,this));
	}
	
	public UpdateDialog(Update_manager updateMgr)
	{
		this.updateMgr = updateMgr;
	    getWindowConfigurer().setInitialWidth(600);
	    getWindowConfigurer().setInitialHeight(420);
	    getWindowConfigurer().setTitle("Aktualisierung");
	    setWizard(new UpdateWizard(updateMgr,this));
	}
	
	private Update_manager getUpdateManager()
	{
		return updateMgr;
	}
	
	@Override
	protected IApplicationPage createPage(IPageDescriptor descriptor)
	{
		// The descriptor argument is not used; the container takes the dialog's own page
		// descriptor.
		DefaultWizardContainer container = new UpdateWizardContainer(getWizard());
		container.setDescriptor(getPageDescriptor());
		return container;
	}
	
	@Override
	public boolean close()
	{
		// Finishes if possible, else cancels. The flag is set first, so a further close request
		// shuts the window instead of running either again. Returns false when neither is
		// possible.
		if (close)
		{
			return super.close();
		}
		else if (getWizard().canFinish())
		{
			close=true;
			return getWizard().performFinish();
		}
		else if (getWizard().canCancel())
		{
			close=true;
			return getWizard().performCancel();
		}
		else return false;
	}
	
	private class UpdateWizardContainer extends DefaultWizardContainer
	{
		public UpdateWizardContainer(Wizard wizard)
		{
			super(wizard);
		}
		
		@Override
		protected void createButtons()
		{
			
			// Status is read only when the buttons are built; with any other status the background
			// button never exists.
			if (getUpdateManager().getStatus() == Update_manager.DOWNLOAD_STATUS || getUpdateManager().getStatus() == Update_manager.DOWNLOADING_STATUS || getUpdateManager().getStatus() == Update_manager.REDOWNLOAD_STATUS)
				addButton(UpdateDialog.BACKGROUND_COMMAND, "im Hintergrund laden", false);
			addFiller();
			addButton("cmd_cancel", "Abbrechen", false, true);
		    addGap(10);
		    addButton("cmd_previous", "Zurück", false, true);
		    addGap(5);
		    addButton("cmd_next", "Weiter", false, true);		    
		}
		
		@Override
		public void updateButtons()
		{
			super.updateButtons();
			
			AbstractButton btn;			
			
			// The cancel button is relabelled by page name; on NO_UPDATES_FOUND_PAGE it is
			// disabled instead.
			if (getCurrentPage()!=null && "UPDATE_CONFIRMATION_PAGE".equals(getCurrentPage().getName()) )
			{
				btn = getButton("cmd_cancel");
				if (btn!=null)
					btn.setText("Später installieren");
			}
			if (getCurrentPage()!=null && "DOWNLOAD_UPDATES_PAGE".equals(getCurrentPage().getName())
					)
			{
				btn = getButton("cmd_cancel");
				if (btn!=null)
					btn.setText("Abbrechen");
			}
			if (getCurrentPage()!=null && "NO_UPDATES_FOUND_PAGE".equals(getCurrentPage().getName())
				)
			{
				btn = getButton("cmd_cancel");
				if (btn!=null)
					btn.setEnabled(false);
			}
			
			btn = null;
			if (getCurrentPage()!=null && "DOWNLOAD_UPDATES_PAGE".equals(getCurrentPage().getName()) )
			{
				btn  = getButton(UpdateDialog.BACKGROUND_COMMAND);
				if (btn!=null)
				{
					btn.setEnabled(true);
					btn.setVisible(true);
				}
			}
			else if (getCurrentPage()!=null && ((btn  = getButton(UpdateDialog.BACKGROUND_COMMAND))!=null ))
			{
				btn.setEnabled(false);
				btn.setVisible(false);
			}	
		}
		
		@Override
		protected void buttonPressed(ActionEvent event)
		{
			super.buttonPressed(event);
			
						
			if (UpdateDialog.BACKGROUND_COMMAND.equals(event.getActionCommand()))
			{
				close = true;
				// close is set even if the wizard refuses. Only when close_dialog returns true is
				// the page's sequence emptied and the manager switched to background. The cast
				// assumes the current page is a DownloadPage, and this button is only shown on
				// DOWNLOAD_UPDATES_PAGE.
				if (((UpdateWizard)getWizard()).close_dialog())
				{
					((DownloadPage)this.getCurrentPage()).get_sequence().removeAll();					
					updateMgr.set_background(true);
				}
			}
		}
	}	
}
