/*
 * Lets the user pick an IMA backup archive and restores it in the background. doExecute reads the
 * "restore_file" parameter. The value "filechooser" opens a native chooser that lists .iba files
 * and directories. A null value falls back to getRestoreFile, a configured dialog that is
 * pre-filled with the last backup folder. The chosen path may be a file: URI or a plain path. It
 * must end in ".iba" and is then passed to a RestoreTask that runs under a progress dialog.
 */
package net.evvemex.ima.gui.action;

import fad.app.impl.Application;
import fad.app.impl.dialog.Message_dialog;
import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.Swing_file_chooser;
import fad.swingXt.Swing_native_file_chooser;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.task.Task;
import fad.util.Assert;
import fad.util.LogUtils;
import fad.util.io.Files;

import fusion.lang.Functions;
import fusion.lang.Predicates;

import java.io.File;
import java.net.URI;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

import managed_data.Managed_document;
import managed_data.Managed_exception;

import net.evvemex.ida.gui.IDADialog;
import net.evvemex.ima.backup.RestoreTask;

public class RestoreTimemachine extends Swing_action_base {
	
	/**
	 * Konstruktor bestimmt ActionCommand
	 */
	public RestoreTimemachine() {
		setActionCommand("cmd_restore_timemachine");
	}
	
	private String getRestoreFile() throws Managed_exception {
		//Backup-Pfad ermitteln
		String backupPath = Application.getInstance().getMemento().getString("last-backup-path");
		String currentBackup = null;
		
		// An empty or absent memento entry falls back to the user's home directory, so the dialog
		// always opens with a starting folder.
		if(backupPath==null || backupPath.length()==0){
			backupPath = System.getProperty("user.home");
		}
		
		Managed_document dlg_doc = Managed_document.create("evvemex/ima/app/backup/restore/1.1/config.xml");
		dlg_doc.set_value("/*/BackupPath", backupPath);
		dlg_doc.transform(true);	
		
		IDADialog backupDlg = (IDADialog)dlg_doc.create_ui_document().getObject();
		
		backupDlg.showPage();
		
		// On cancel the method returns null, and doExecute treats null as an aborted selection.
		if(!backupDlg.isDialogCancelled()) {
			String path = dlg_doc.xpath_val("/*/BackupPath");
			String backupName = dlg_doc.xpath_val("/*/Backup");
			currentBackup = Files.concat(path, backupName);
		}

		return currentBackup;
	}

	@Override
	protected boolean doExecute() throws Throwable {
		String restoreFile = (String)getParameter("restore_file");
		if("filechooser".equals(restoreFile)){

		    Swing_native_file_chooser ch = new Swing_native_file_chooser();
		    ch.setAcceptAllFileFilterUsed(false);

		    // Filter definieren
		    fusion.lang.Files.WildcardPredicate selExtension = new fusion.lang.Files.WildcardPredicate(new String[] { "*.iba" });

		    fusion.lang.Files.DirectoryPredicate selDirectory = new fusion.lang.Files.DirectoryPredicate();
		    Functions.Predicate selector = Predicates.or(selExtension, selDirectory);

		    Swing_file_chooser.FileFilterAdapter fileFilter = new Swing_file_chooser.FileFilterAdapter(selector);
		    fileFilter.setDescription("IMA Datensicherungen (.iba)");

		    ch.addChoosableFileFilter(fileFilter);

		    // If the chooser is cancelled, restoreFile keeps the value "filechooser", and the
		    // check below ends the action without restoring.
		    if(ch.showOpenDialog((JComponent)getSource()) == JFileChooser.APPROVE_OPTION){
			try {
			    restoreFile = ch.getSelectedFile().getAbsolutePath();
			} catch (Exception e) {
			    // TODO selected file stimmt nicht
			    Assert.debug(e);
			    return false;
			}
		    }
		}
		
		if("filechooser".equals(restoreFile)) return true;
		
		// A null parameter means no path was preset, so the configured restore dialog is shown
		// instead.
		if(restoreFile == null) restoreFile = getRestoreFile();
		
		// Auswahl-Dialog abgebrochen
		if(restoreFile == null) return true;
		
		File f ;
		
		// A value such as "file:/home/u/a.iba" is parsed as a URI so that escaped characters are
		// decoded; any other value is used directly as a path.
		if(restoreFile.startsWith("file:")){
			URI uri = new URI(restoreFile);
			f = new File(uri);
		}else{
			f = new File(restoreFile);
		}
		
		// The test runs on the raw string and is case-sensitive, so "A.IBA" is rejected.
		if(!restoreFile.endsWith(".iba")) {
		    (new Message_dialog("Fehler beim Senden der E-Mail", parent_app_window(), "Bitte wählen Sie eine IMA-Datensicherung (.iba) aus.", LogUtils.ERROR.intValue())).show();
			return false;
		}
		
		Task task = new RestoreTask(f);
		
		new Progress_dialog(parent_app_window(), new Task[] { task }).show();
		
		return true;
	}

}
