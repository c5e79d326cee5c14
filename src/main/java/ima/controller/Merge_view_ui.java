/*
 * Managed UI document that only passes view, parent and model to its superclass.
 */
package ima.controller;

import managed_data.Managed_document;
import managed_data.Managed_ui_document;

public class Merge_view_ui extends Managed_ui_document {

	protected Merge_view_ui(String view, Managed_ui_document gui_document_parent, Managed_document model ) {
		super( view, gui_document_parent, model );
	}

}
