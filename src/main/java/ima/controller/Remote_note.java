/*
 * Opens a Remote_note as a Remote_note_ui_document bound to this note and its history manager,
 * then copies the caller's parameters onto that new view.
 */
package ima.controller;

import java.util.Map;

import managed_data.Managed_exception;
import managed_data.Managed_ui_document;

/**
 * Remote_Note.
 * 
 */
public class Remote_note extends Note
{

	@Override
	public Managed_ui_document create_ui_document(Managed_ui_document managed_ui_document, String key, Map<Object,Object> parameters) throws Managed_exception
	{
		Remote_note_ui_document note_ui_control = new Remote_note_ui_document(key,managed_ui_document, this,ima_history_mgr());

		note_ui_control.putParameters(parameters);
		return note_ui_control;
	}


	
}
