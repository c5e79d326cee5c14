/*
 * Lets the user pick a zip file and feeds an input stream of it to Import_handler. Cancelling the
 * dialog still returns true; an exception while opening or importing goes to Assert.debug and
 * returns false.
 */
package net.evvemex.ida.gui.action;

import fad.swingXt.Swing_file_chooser;
import fad.swingXt.action.Swing_action_base;
import fad.util.Assert;

import fusion.lang.Files;
import fusion.lang.Functions;
import fusion.lang.Predicates;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

import net.evvemex.data.Import_handler;

public class IDAImportDataAction extends Swing_action_base {
	
	public IDAImportDataAction() {
		setActionCommand("cmd_import_data");
	}
	
	@Override
	protected boolean doExecute() {
		
		Swing_file_chooser file_chooser = new Swing_file_chooser();
		file_chooser.setAcceptAllFileFilterUsed(false);

		Files.WildcardPredicate zip_predicate = new Files.WildcardPredicate(new String[]{"*.zip"});
		Files.DirectoryPredicate directory_predicate = new Files.DirectoryPredicate();
		
		// The directory predicate keeps folders visible in the chooser so the user can navigate to
		// the zip file.
		Functions.Predicate file_predicate = Predicates.or(zip_predicate, directory_predicate);
		Swing_file_chooser.FileFilterAdapter zip_file_filter = new Swing_file_chooser.FileFilterAdapter(file_predicate);
		zip_file_filter.setDescription("Zip-Dateien");
		file_chooser.addChoosableFileFilter(zip_file_filter);
		
		
		// The cast sits outside the try, so an event source that is not a JComponent throws
		// ClassCastException out of doExecute.
		int open_dialog = file_chooser.showOpenDialog((JComponent) this.getSource());
		
		if (open_dialog == JFileChooser.APPROVE_OPTION) {
			try {
				new Import_handler().import_stream(java.nio.file.Files.newInputStream(file_chooser.getSelectedFile().toPath()));
			} catch (Exception e) {
				Assert.debug(e);
				return false;
			}
		} 
		
		return true;
	}
}
