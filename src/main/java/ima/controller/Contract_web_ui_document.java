/*
 * Comparison UI document for web contracts. While the model's Product/@id is missing or empty, it
 * reports "products" as the first invalid form; otherwise it defers to the inherited validation.
 */
package ima.controller;

import ima.history.IMA_ui_history_mgr;

import java.util.Optional;

import galteza.text.Strings;

import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_ui_document;

public class Contract_web_ui_document extends Comparison_ui_document
{

	public Contract_web_ui_document(String content_url_path, Managed_ui_document composite,
			Managed_document model_document, IMA_ui_history_mgr ima_ui_history_mgr) throws Managed_exception
	{
		super(content_url_path, composite, model_document, ima_ui_history_mgr);
	}

	@Override
	public Optional<String> first_invalid_form_id()
	{
		// The product id is read from the model document, not from this UI document.
		if (Strings.nullToEmpty(model_document().xpath_val("/*/Product/@id")).isEmpty())
		{
			return Optional.of("products");
		}
		return super.first_invalid_form_id();
	}
}
