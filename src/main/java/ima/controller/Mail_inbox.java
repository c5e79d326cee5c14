package ima.controller;

import java.util.Map;

import managed_data.Abstract_document;
import managed_data.Managed_transformation_chain;

public class Mail_inbox extends IMA_managed_document {

	/**
	 * Runs before the inherited pre-transform, so the preserved selection is already in params.
	 */
	@Override
	protected boolean on_pre_transform(Managed_transformation_chain chain, Abstract_document abs_doc, Map<Object, Object> params, boolean handles_embedded_docs) {
		Mail.preserve_inbox_mail_selection(this, params);
		return super.on_pre_transform(chain, abs_doc, params, handles_embedded_docs);
	}
}
