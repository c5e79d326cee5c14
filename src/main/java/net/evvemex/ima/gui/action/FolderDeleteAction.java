/*
 * Deletes the directory named by the "path" parameter; a missing path or one that is not a
 * directory is ignored and the action still reports success. A null parameter makes the File
 * constructor throw NullPointerException.
 */
package net.evvemex.ima.gui.action;

import fad.swingXt.action.Swing_action_base;
import fad.util.io.Files;

import java.io.File;
import java.io.IOException;

public class FolderDeleteAction extends Swing_action_base {

	public FolderDeleteAction() {
		setActionCommand("cmd_folder_delete");
	}
	
	@Override
	protected boolean doExecute() throws IOException {
		
		final String dir_path = (String) getParameter("path");
		
		final File dir = new File( dir_path );
		
		if ( dir.exists()) {
			
			if ( dir.isDirectory()) {
			    Files.delete_directory(dir);
			}
		}
		
		return true;
	}
}
