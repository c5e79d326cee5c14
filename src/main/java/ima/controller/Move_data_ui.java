package ima.controller;

import managed_data.Managed_document;
import managed_data.Managed_ui_document;

public class Move_data_ui extends Managed_ui_document {

	protected Move_data_ui(String view, Managed_ui_document gui_document_parent, Managed_document model ) {
		super( view, gui_document_parent, model );
	}

}
