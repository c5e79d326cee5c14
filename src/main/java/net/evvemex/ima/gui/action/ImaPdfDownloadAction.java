/*
 * Starts an ImaPdfDownloadTask for the application's IMA advisor. Unless "background" is true, a
 * progress dialog is shown while the task is still running, and any exception is logged and
 * returns false.
 */
package net.evvemex.ima.gui.action;

import fad.app.impl.Application;
import fad.lang.Types;
import fad.swingXt.action.Swing_action;
import fad.util.Assert;

import net.evvemex.ima.IMA_app_advisor;
import net.evvemex.ima.task.ImaPdfDownloadTask;

public class ImaPdfDownloadAction extends Swing_action{

	@Override
	public boolean isEnabled() {
		return true;
	}

	

	public ImaPdfDownloadAction() {
		setActionCommand("cmd_get_pdfs");
	}
	
	@Override
	protected boolean doExecute() {
		
		try {
			boolean background = Types.bool(getParameter("background"));
			Types.bool(getParameter("modal"));
			IMA_app_advisor adv = (IMA_app_advisor) Application.app_advisor();
			ImaPdfDownloadTask task = new ImaPdfDownloadTask(adv);
			task.execute();
			// The dialog is skipped when the task has already finished by the time execute
			// returns.
			if (!background && task.is_running()) {
				create_progress_dialog(task).showPage();

			}
			return true;
		} catch (Exception e) {
			Assert.debug(e);
		}
		
		return false;
	}

}
