package ima.controller;

import java.util.HashMap;
import java.util.Map;

import managed_data.Abstract_document;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;

public class Merge extends IMA_managed_document {

	/**
	 * The parameters the dialog was opened with (merge_ids, type, fixture). A transform clears the
	 * parameters it ran with, so each later one gets them from here.
	 */
	private final Map<Object, Object> merge_params = new HashMap<>();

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

	@Override
	protected boolean on_pre_transform(Managed_transformation_chain transformation_chain, Abstract_document model_view,
			Map<Object, Object> parameters, boolean transform_enabled) {
		if (merge_params.isEmpty() && parameters.get("merge_ids") != null)
			for (String name : new String[] { "merge_ids", "type", "fixture" })
				if (parameters.get(name) != null)
					merge_params.put(name, parameters.get(name));
		parameters.putAll(merge_params);
		return super.on_pre_transform(transformation_chain, model_view, parameters, transform_enabled);
	}
}
