/*
 * Contract variant whose UI documents are Contract_web_ui_document instances built with the
 * contract's history manager, with the caller's parameters copied in before the document is
 * returned.
 */
package ima.controller;

import java.util.Map;

import managed_data.Managed_exception;
import managed_data.Managed_ui_document;

public class Contract_web extends Contract
{
	@Override
	public Managed_ui_document create_ui_document(final Managed_ui_document composite, final String content_url_path,
			final Map<Object, Object> parameters) throws Managed_exception
	{
		final Contract_web_ui_document contract_ui_document = new Contract_web_ui_document(content_url_path, composite,
				this, ima_history_mgr());
		contract_ui_document.putParameters(parameters);
		return contract_ui_document;
	}
}
