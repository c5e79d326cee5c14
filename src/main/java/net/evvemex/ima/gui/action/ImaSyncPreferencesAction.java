package net.evvemex.ima.gui.action;

import ima.controller.IMA_sync_preferences;

import java.util.Optional;

import managed_data.File_line;
import managed_data.Managed_ui_document;

import net.evvemex.ida.gui.action.Open_action;

/**
 * Opens the "details" view of the sync preferences on top of the current document.
 */
public class ImaSyncPreferencesAction extends Open_action {


	public ImaSyncPreferencesAction() {
		setActionCommand("cmd_ima_sync_preferences");
	}

	/**
	 * Always enabled: the sync is set up from the welcome page and the menu, whatever is open.
	 */
	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	protected boolean doExecute() throws Throwable {

		IMA_sync_preferences sync_pref = IMA_sync_preferences.ima_sync_preferences();

		Optional<Managed_ui_document> parent_doc = getParentDocument(parent_window());

		// persist active managed document
		if (parent_doc.isPresent()) {
			// The parent document is stored before the preferences open, so its pending edits are
			// persisted first.
			parent_doc.get().getMNDocument().store(File_line.file_line("ImaSyncPreferencesAction"));
		}

		Managed_ui_document ui_doc = sync_pref.create_ui_document("details");
		show_document(ui_doc, null, null, parent_doc);

		return true;
	}

}
