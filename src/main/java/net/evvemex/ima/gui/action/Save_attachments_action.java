/*
 * Copies the printed form of several managed documents into a folder the user picks, then opens
 * that folder. The action receives its ids as one pipe-separated string. For each id, a revision
 * is printed to a file and copied under the name held in the document's Source element. Existing
 * files are never overwritten. An error on one document is reported and the loop goes on with the
 * next.
 */
package net.evvemex.ima.gui.action;

import fad.app.error.Error_support;
import fad.app.impl.dialog.Message_dialog;
import fad.swingXt.INDirectoryChooser;
import fad.swingXt.Swing;
import fad.swingXt.action.Swing_action_base;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFileChooser;

import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.print.IDAPrintException;

import net.evvemex.idif.NativeServiceManager;

@SuppressWarnings("serial")
public class Save_attachments_action extends Swing_action_base {

	public Save_attachments_action() {
		setActionCommand("cmd_save_docs");
	}

	@Override
	protected boolean doExecute() {
		return Save_attachments_action.save_docs(getParameter("ids"));
	}
	
	

	public static boolean save_docs(Object ids) {
		// ids must be non-null. The pipe is escaped because split takes a regex, so "a|b" yields
		// ["a", "b"].
		String[] arr = ids.toString().split("\\|");
		return save_docs(arr);
	}
	
	public static boolean save_docs(String[] arr) {
		INDirectoryChooser c = new INDirectoryChooser();
		// A cancelled chooser copies nothing and still returns true.
		if(c.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
			File target_dir = c.getSelectedFile();
			if(!target_dir.canWrite()) {
				Message_dialog d = new Message_dialog("Fehler beim Speichern" , "Keine Schreibberechtigung für den gewählten Speicherort");
				Swing.dispatch_to_edt(d::show);
				return false;
			}
			for (String id: arr) {
				String service = "revision:document="+id+":version=1";
				IMA_printing printService = new IMA_printing(service, null, null);
				try {
					File docFile = printService.print();
					// If printing produced no file, that id is skipped without a report.
					if(docFile.exists()) {
						Managed_document doc = Managed_document.load(id);
						String source = doc.xpath_text("Source");
						Path base = target_dir.toPath().toAbsolutePath().normalize();
						Path resolved = base.resolve(source).normalize();
						// Source values that climb out of the folder, such as "../x.pdf", are
						// rejected. So is a value that resolves to the folder itself.
						if(!resolved.startsWith(base) || resolved.equals(base)) {
							throw new IOException("Ungültiger Dateiname: " + source);
						}
						File target = resolved.toFile();
						String fileName;
						// Appends " - Kopie" before the extension until the name is free. For
						// example "a.pdf" becomes "a - Kopie.pdf", then "a - Kopie - Kopie.pdf". A
						// name without a dot gets the suffix at its end.
						while(target.exists()) {
							fileName = target.getName();
							int dot = fileName.lastIndexOf(".");
							if(dot < 0) dot = fileName.length();
							fileName = fileName.substring(0, dot) + " - Kopie" +  fileName.substring(dot);
							target = new File(target.getParentFile(), fileName);
						}
						Files.copy(docFile.toPath(), target.toPath());
					}
				} catch (IOException | IDAPrintException | Managed_exception e) {
					Error_support.report(e);
				}
			}
			// The folder is opened even when some copies failed.
			NativeServiceManager.getServiceManager().getLaunchService().open(target_dir.getAbsolutePath());
		}
		return true;
	}

}
