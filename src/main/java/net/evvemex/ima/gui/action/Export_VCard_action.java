/*
 * Exports the vCards of the current UI node context's nodes into a folder the user picks.
 * doExecute takes the context's node iterator and returns false when it is empty, then asks for a
 * directory. A task in a progress dialog then has each node write a temporary vCard file, which is
 * moved into the folder under a name that does not clash. create_ui_node_action builds the same
 * action bound to another context.
 */
package net.evvemex.ima.gui.action;

import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.INDirectoryChooser;
import fad.swingXt.INDirectoryChooserPane;
import fad.swingXt.node.UI_node_action_base;
import fad.swingXt.node.UI_node_context;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;

import javax.swing.JLabel;

import managed_data.Managed_document;

import net.evvemex.ima.gui.node.Contact_base_ui_node;

public class Export_VCard_action extends UI_node_action_base {

	public Export_VCard_action( String name) {
		this( UI_node_context.global_ui_node_context(), name);
	}

	public Export_VCard_action( UI_node_context context, String name) {
		super( context);
		setActionCommand("cmd_export-vcard");
		setName(name);
		setAsyncExecutionEnabled(false);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected boolean doExecute() throws Throwable
	{
		setProgressText("Exportieren");
		// Node iterator
		Iterator it = ui_node_context().current_node_iterator();
		if(!it.hasNext())
		{
			return false;
		}
		INDirectoryChooser dir_chooser = new INDirectoryChooser();
		dir_chooser.setDialogTitle("Zielverzeichnis wählen");
		dir_chooser.setAccessory( new JLabel("Bitte wählen Sie ein Verzeichnis aus"));
		final INDirectoryChooserPane dc_pane = new INDirectoryChooserPane();
		int result = dir_chooser.showDialog( dc_pane, "Auswählen");
		final File selected_dir = dir_chooser.getSelectedFile();
		// 1 = dialog cancelled
		if( result == 1 || selected_dir == null ){
			return true;
		}
		Task_base task = new Task_base() {
			@Override
			protected void asyncExecution() throws Throwable {
				// The total comes from the context's count, while the loop consumes the iterator
				// taken in doExecute.
				fireProgressStarted( 0, ui_node_context().count());
				while (it.hasNext())
				{
					fireProgressIncremented();
					Contact_base_ui_node node = (Contact_base_ui_node) it.next();
					Managed_document document = node.getMNDocument();
					// Export vCard
					this.setDescription( "Exportiere " + document.description());
					File tmp_vfile = node.tmp_vcard_file( document);
					// Nodes that give no temporary file are skipped.
					if( tmp_vfile != null){
						move_to_folder( tmp_vfile, selected_dir);
					}
				}
			}
		};
		task.progress_source_helper( progressSourceHelper());
		task.messageSourceHelper( messageSourceHelper());
		Progress_dialog dlg = new Progress_dialog( parent_app_window(), new Task[]{ task });
		dlg.show();
		return true;
	}

	/**
	 * Creates the folder if needed and picks a free name. Example: if "Anna.vcf" exists, it tries
	 * "Anna copy.vcf", then "Anna copy 2.vcf", using "Kopie" when user.language is de.
	 */
	private void move_to_folder( File tmp_vfile, File folder) throws IOException {
		if( !folder.exists()){
			folder.mkdirs();
		}
		if(folder.isDirectory()){
			int suffix = 1;
			String filename = tmp_vfile.getName();
			String name = filename.substring(0, filename.lastIndexOf('.'));
			String extension = filename.substring(filename.lastIndexOf('.'));
			File file = new File( folder, filename);
			String ext_add = "copy";
			String lang = System.getProperty("user.language");
			if("de".equals(lang)){
				ext_add = "Kopie";
			}
			while(file.exists()){
				String fname = name + " " + ext_add;
				if(suffix > 1){
					fname += " " + suffix;
				}
				fname += extension;
				file = new File( folder, fname);
				suffix++;
			}
			Files.move( tmp_vfile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Override
	protected UI_node_action_base create_ui_node_action( UI_node_context context)
	{
		return new Export_VCard_action( context, "Exportieren");
	}

}
