/*
 * UI document for Printing_choice; it adds nothing to Managed_ui_document and passes the id,
 * parent and model straight through without a history manager.
 */
package ima.controller;

import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_ui_document;

/**
 * UI-document for the {@link Printing_choice} model-document.
 * 
 * @see Printing_choice
 */
public class Printing_choice_ui extends Managed_ui_document {

	public Printing_choice_ui(String id, Managed_ui_document parent, Managed_document model_document) throws Managed_exception {
		super(id, parent, model_document);
	}
	

	
}
