package ima.controller;

import java.util.Map;

import managed_data.Managed_ui_document;

public class Merge extends IMA_managed_document {

	public Merge() { }
	
	/**
	 * The view opens in a Merge_view_ui that carries the given parameters.
	 */
	@Override
	public Managed_ui_document create_ui_document( Managed_ui_document gui_document_parent, String view, Map<Object, Object> params) {
		Merge_view_ui ui_document = new Merge_view_ui( view, gui_document_parent, this );
		ui_document.putParameters(params);
		return ui_document;
	}
}
