/*
 * Builds the comparison view by transforming with one stylesheet, the one that the model's
 * configuration holds under this view's template id. Before each transformation the model
 * document's id is passed to the chain as the "document_id" parameter. After a transformation
 * whose final result is this view, "rating" is recorded as the first view-history entry if the
 * rendered output has an element with that id. The entry is added at most once, while the history
 * is still empty.
 */
package ima.controller;

import ima.history.IMA_ui_history_mgr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import managed_data.Abstract_document;
import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_stylesheet;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;
import managed_data.Xsl_transformation_chain_element;

public class Comparison_ui_document extends Web_ui_document_base {

	/**
	 * Ordered view names; in this class it is only written by emplace_rating_level.
	 */
	private final List<String> view_history = new ArrayList<>();

	public Comparison_ui_document(String viewer_id, Managed_ui_document designated_viewer, Managed_document model_document, IMA_ui_history_mgr history_mgr) throws Managed_exception {
		super(viewer_id, designated_viewer, model_document, history_mgr);
	}

	@Override
	protected Managed_transformation_chain create_default_transformation_chain() {
		// The chain has a single XSL step, using the template looked up by this view's template
		// id.
		Managed_transformation_chain transformation_chain = new Managed_transformation_chain(this);
		Managed_stylesheet template = model_document().configuration().getTemplate(this.getTemplateId());
		transformation_chain.add(new Xsl_transformation_chain_element(template));
		return transformation_chain;
	}

	@Override
	protected void on_post_transform(Managed_transformation_chain transformation_chain, Abstract_document final_result, Map<Object, Object> input_parms) {
		// The rating check runs only when the chain's final result is this document itself; other
		// results skip it.
		if (final_result == this) {
			emplace_rating_level();
		}
		super.on_post_transform(transformation_chain, final_result, input_parms);
	}
	
	private void emplace_rating_level() {
		// Both conditions are needed: the element must exist after the transform, and the
		// empty-history check keeps repeated transforms from adding "rating" again.
		if (this.elem_by_id("rating") != null && view_history.isEmpty()) {
			this.view_history.add("rating");
		}
	}

	@Override
	public boolean on_pre_transform(Managed_transformation_chain transformation_chain, Abstract_document final_result, Map<Object, Object> input_parms, boolean recycle_transformer) {
		// This is set before super runs so that the parameter is present for the whole chain; it
		// overwrites any earlier "document_id" entry in the map.
		input_parms.put("document_id", this.model_document().id().document_id());
		return super.on_pre_transform(transformation_chain, final_result, input_parms, recycle_transformer);
	}
}
