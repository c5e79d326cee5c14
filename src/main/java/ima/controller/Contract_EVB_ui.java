/*
 * UI view for eVB contracts. Its default chain applies the model's stylesheet for the view's
 * template id; for the "dialog" template only, a second stylesheet from a fixed path is added
 * after it. The template id must be non-null, because equals is called on it.
 */
package ima.controller;

import ima.history.IMA_ui_history_mgr;

import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_stylesheet;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;
import managed_data.Xsl_transformation_chain_element;

public class Contract_EVB_ui extends IMA_ui_document {
	
	public Contract_EVB_ui(String viewer_id, Managed_ui_document designated_viewer, Managed_document model_document, IMA_ui_history_mgr history_mgr) throws Managed_exception {
		super(viewer_id, designated_viewer, model_document, history_mgr);
	}

	@Override
	protected Managed_transformation_chain create_default_transformation_chain() {
		Managed_transformation_chain transformation_chain = new Managed_transformation_chain(this);
		transformation_chain.addXslStylesheetToTransformationChain(model_document().configuration().getTemplate(this.getTemplateId()));
		if (this.getTemplateId().equals("dialog")) {
			// This include stylesheet runs after the dialog template, on that template's output.
			Managed_stylesheet sty = new Managed_stylesheet("evvemex/ima/views/style/include.xsl");
			transformation_chain.add(new Xsl_transformation_chain_element(sty));
		}
		return transformation_chain;
	}
}
