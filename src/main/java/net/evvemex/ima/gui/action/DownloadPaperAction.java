/*
 * Downloads the paper found by the "path" parameter. Unless "background" is true, the download
 * task runs inside a progress dialog without a history pane; in background mode the task is
 * executed directly.
 */
package net.evvemex.ima.gui.action;

import appKit.download.Download;
import appKit.download.Download_task;

import fad.app.impl.dialog.Progress_dialog;
import fad.lang.Types;
import fad.swingXt.action.Swing_action;
import fad.util.Assert;

import java.util.Arrays;

import net.evvemex.ima.types.Paper;

public class DownloadPaperAction extends Swing_action{

	@Override
	public boolean isEnabled() {
		return true;
	}
	public DownloadPaperAction() {
		setActionCommand("cmd_download_paper");
	}

	@Override
	protected boolean doExecute()
	{
		try
		{
			boolean is_background = Types.bool( getParameter("background"));
			String type_csv = (String) getParameter( "type");
			Download[] targets;

			if( type_csv != null){
				Arrays.asList( type_csv.split( ",") );

				targets = null;
			}
			else
			{
				Paper paper = Paper.paper_by_path( (String) getParameter( "path"));
				targets = new Download[] { paper.download()
				};
			}

			// With no download target, nothing is started and false is returned.
			if( targets == null || targets.length == 0){
				return false;
			}

			Download_task task = new Download_task("_paper_download_task_from_dl_action_", targets);

			if( !is_background){
				Progress_dialog dlg = create_progress_dialog( task);
				dlg.setHistoryPaneEnabled( false);
				dlg.show();
			}
			else{
				task.execute();
			}

			return true;
		}
		catch( Exception ex){
			Assert.debug( ex);

			return false;
		}
	}

}
