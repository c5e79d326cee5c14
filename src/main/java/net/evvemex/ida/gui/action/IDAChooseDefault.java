/*
 * Lets the user pick an XML file starting in the "config" directory, reads its text through the
 * application configuration, turns it into a managed document and stores it under the
 * "choosedefault" file line. Any exception on that path goes to Assert.debug and the action
 * returns false.
 */
package net.evvemex.ida.gui.action;

import fad.app.impl.Application;
import fad.swingXt.action.Swing_action_base;
import fad.util.Assert;
import fad.util.io.Files;

import java.io.File;
import java.io.StringReader;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import managed_data.File_line;
import managed_data.Managed_document;

public class IDAChooseDefault extends Swing_action_base {

	public IDAChooseDefault() {
		super();
		this.setActionCommand("cmd_choose_default");
	}

	@Override
	protected boolean doExecute() {
		
		// getDefaultFile returns null when the dialog is not approved; anything thrown from here
		// on is caught below and makes the action return false.
		File defaultFilePath = getDefaultFile();
		
		try {
			String text = Application.app_advisor().getConfiguration().readFile(defaultFilePath);
			// as the import of templates: a document made from a text counts as unchanged
			Managed_document document = Managed_document.create(new StringReader(text));
			document.setChanged(true);
			document.store(File_line.file_line("choosedefault"));
			return true;
		} catch (Exception e) {
			Assert.debug(e);
		}
		
		return false;
		
	}
	
	private File getDefaultFile() {
		
		JFileChooser chooser = new JFileChooser();
		
		// Shows files with the extension "xml" plus directories, so the user can navigate; with
		// the accept-all filter switched off below, this is the only filter offered.
		chooser.addChoosableFileFilter(new FileFilter() {

			@Override
			public boolean accept(File f) {
				String extension = Files.getExtension(f);
				
				if (extension != null && extension.equals("xml"))
					return true;
				
				if (f.isDirectory())
					return true;
				
				return false;
			}

			@Override
			public String getDescription() {
				return "IDADefaultDocument";
			}
			
			
			
		});
		
		chooser.setAcceptAllFileFilterUsed(false);
		// Directories can be selected too, so the returned File is not necessarily an XML file.
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		chooser.setMultiSelectionEnabled(false);
		// A relative path, so "config" is resolved against the process working directory.
		chooser.setCurrentDirectory(new File("config"));
		
		if(chooser.showOpenDialog(Application.getActiveWindow().getComponent()) == JFileChooser.APPROVE_OPTION) {
			return chooser.getSelectedFile();
		}
		
		return null;
	}

}
