package ima.controller;

import java.util.Map;

import managed_data.Abstract_document;
import managed_data.Managed_transformation_chain;

public class Mail_inbox extends IMA_managed_document {

	/**
	 * Runs before the inherited pre-transform, so the preserved selection is already in sp.
	 */
	@Override
	protected boolean on_pre_transform(Managed_transformation_chain ts, Abstract_document abs_doc, Map<Object, Object> sp, boolean handles_embedded_docs) {
		Mail.preserve_inbox_mail_selection(this, sp);
		return super.on_pre_transform(ts, abs_doc, sp, handles_embedded_docs);
	}
}
