/*
 * Before running the inherited update action, signals an update cancel to the manager of a
 * background download when the application advisor's downloader is a BackgroundDownloadUpdateItem.
 */
package net.evvemex.ima.gui.action;

import fad.app.impl.Application;
import fad.swingXt.task.Task;

import net.evvemex.ima.IMA_app_advisor;
import net.evvemex.update.BackgroundDownloadUpdateItem;

public class UpdateAction extends net.evvemex.update.UpdateAction
{
	
	
	public UpdateAction() {
		setActionCommand("cmd_updater"); 
	}
	
	
	@Override
	protected boolean doExecute() 
	{
		Task updateDownloader = ((IMA_app_advisor)Application.app_advisor()).getUpdateDownloader();
		
		// Cancel a running background update download
		if(updateDownloader instanceof BackgroundDownloadUpdateItem) {
			((BackgroundDownloadUpdateItem)updateDownloader).getUpdateManager().fireUpdateCanceled();
		}
		
		// The inherited result is returned unchanged.
		return super.doExecute();
	}

}
