/*
 * Resolves the source and target paths for a ZipTask from the "src", "trg", "action" and "name"
 * parameters, asking the user through choosers for any empty path. The task then runs in a
 * progress dialog with the history pane turned off.
 */
package net.evvemex.ima.gui.action;

import appKit.download.ZipTask;

import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.INDirectoryChooser;
import fad.swingXt.Swing_file_chooser;
import fad.swingXt.action.Swing_action_base;
import fad.util.io.Files;

import fusion.lang.Strings;

import java.io.File;

import javax.swing.JLabel;
import javax.swing.filechooser.FileFilter;

public class ZipAction extends Swing_action_base
{
	public ZipAction() {
		setActionCommand("cmd_zip"); 
	}
	
	@Override
	protected boolean doExecute() 
	{
		
		String src = (String) getParameter("src");
		String trg = (String) getParameter("trg");
		
		String action_name = (String) getParameter("action");
		
		String name = (String) getParameter("name");
		
		
		File backup_path = null;
		
		ZipTask.Action action;
		try {
			// The action name is upper-cased before lookup. A null or unknown name ends up as a
			// RuntimeException that wraps the failure.
			action = ZipTask.Action.valueOf(action_name.toUpperCase());
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		
		// Shows directories so the user can navigate; among files, only those whose extension is
		// exactly "zip" are shown.
		FileFilter filter = new FileFilter(){

			@Override
			public String getDescription() 
			{
				return "Zip-Archiv (*.zip)";
			}

			@Override
			public boolean accept(File f) 
			{
				if(f.isDirectory()) {
					return true;
				}
				
				return "zip".equals(Files.getExtension(f));
			}
		};
		
		
		if(ZipTask.Action.ZIP.equals(action)) 
		{
			// Zipping needs a source directory and a target file. Cancelling either chooser
			// returns false and no task is run.
			if(Strings.isEmpty(src)) 
			{
				INDirectoryChooser chooser = new INDirectoryChooser();
				chooser.setAccessory(new JLabel("Bitte wählen Sie das Quellverzeichnis aus"));

				if(chooser.showDialog(null, "Auswahl") != 0) {
					return false;
				}
				
				src = chooser.getSelectedFile().getAbsolutePath();
			}
			
			if(Strings.isEmpty(trg)) 
			{
				Swing_file_chooser chooser = new Swing_file_chooser();
				chooser.setAcceptAllFileFilterUsed(false);
				chooser.setFileFilter(filter);
				
				// The save dialog is prefilled with "name", or "Archiv.zip" if it is empty, in the
				// chooser's current directory.
				chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), Strings.isEmpty(name) ? "Archiv.zip" : name));
				
				if(chooser.showSaveDialog(null) != Swing_file_chooser.APPROVE_OPTION) {
					return false;
				}
				
				trg = chooser.getSelectedFile().getAbsolutePath();
				
				if(!"zip".equals(Files.getExtension(chooser.getSelectedFile()))) {
					// A chosen name such as "backup" becomes "backup.zip".
					trg += ".zip";
				}
			}
		} 
		else if(ZipTask.Action.UNZIP.equals(action)) 
		{
			// Unzipping asks for the target directory first, then for the archive.
			if(Strings.isEmpty(trg)) 
			{
				INDirectoryChooser chooser = new INDirectoryChooser();
				chooser.setAccessory(new JLabel("Bitte wählen Sie das Zielverzeichnis aus"));

				if(chooser.showDialog(null, "Auswahl") != 0) {
					return false;
				}
				
				trg = chooser.getSelectedFile().getAbsolutePath();
			}
			
			if(Strings.isEmpty(src)) 
			{
				Swing_file_chooser chooser = new Swing_file_chooser();
				chooser.setAcceptAllFileFilterUsed(false);
				chooser.setFileFilter(filter);
				
				
				if(chooser.showOpenDialog(null) != Swing_file_chooser.APPROVE_OPTION) {
					return false;
				}
				
				src = chooser.getSelectedFile().getAbsolutePath();
			}
		}

		// Any action other than ZIP and UNZIP reaches this point with the paths exactly as given.
		ZipTask task = new ZipTask(src, trg, action);
		
		Progress_dialog dialog = new Progress_dialog(task);
		dialog.setHistoryPaneEnabled(false);
		
		
		dialog.show();
		
		return true;
	}
	
}
