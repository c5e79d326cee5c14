/*
 * A UI document for a Remote_note. The constructor hands everything to Note_ui_document, and
 * model_document narrows the inherited model to Remote_note, so a model of another type fails with
 * a ClassCastException.
 */
package ima.controller;

import ima.history.IMA_ui_history_mgr;

import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_ui_document;

public class Remote_note_ui_document extends Note_ui_document
{
	public Remote_note_ui_document(String name, Managed_ui_document managed_ui_document, Managed_document model,
			IMA_ui_history_mgr ima_ui_history_mgr) throws Managed_exception
	{
		super(name, managed_ui_document, model, ima_ui_history_mgr);
	}

	@Override
	public Remote_note model_document()
	{
		return (Remote_note)super.model_document();
	}
	
	
}
