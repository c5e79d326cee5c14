/*
 * UI document for contracts. It builds a three-step XSL chain from the contract's configuration
 * and checks that a product is chosen before the inherited form validation. The first step always
 * runs the template named by getTemplateId. The "assets" and "weitereAngaben" steps each run only
 * when their condition holds for the document in scope, at the time the chain runs.
 */
package ima.controller;

import ima.history.IMA_ui_history_mgr;

import java.util.Optional;

import galteza.text.Strings;

import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_stylesheet;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;
import managed_data.Xsl_transformation_chain_element;

public class Contract_ui_document extends Web_ui_document_base
{
	public Contract_ui_document(final String content_url_path, final Managed_ui_document composite,
			final Managed_document model_document, final IMA_ui_history_mgr ima_ui_history_mgr) throws Managed_exception
	{
		super(content_url_path, composite, model_document, ima_ui_history_mgr);
	}

	@Override
	public Contract model_document()
	{
		return (Contract) super.model_document();
	}

	private final boolean hasSparte()
	{
		return model_document().has_sparte();
	}

	@Override
	protected Managed_transformation_chain create_default_transformation_chain()
	{
		final Managed_transformation_chain chain = new Managed_transformation_chain(this);
		final Managed_configuration configuration = model_document().configuration();

		final Managed_stylesheet ops_stylesheet = configuration.getTemplate(getTemplateId());
		final Managed_stylesheet assets_stylesheet = configuration.getTemplate("assets");
		final Managed_stylesheet comp_stylesheet = configuration.getTemplate("weitereAngaben");

		chain.addXslStylesheetToTransformationChain(ops_stylesheet);
		// Runs only on wizard levels starting with asset_, and only for contracts whose Database
		// text is not "false"; create_contract sets that value to "false".
		chain.add(new Xsl_transformation_chain_element(assets_stylesheet, (scope) -> {
			return scope.document.xpath_bool("starts-with(/*/Wizard/@currentLevel, 'asset_')")
					&& !(model_document().xpath_text("/*/Database").equals("false"));
		}));
		// Runs only when the contract has a sparte and the wizard is at the Contracts level.
		chain.add(new Xsl_transformation_chain_element(comp_stylesheet, (scope) -> hasSparte()
				&& scope.document.xpath_bool("/*/Wizard/@currentLevel eq 'Contracts'")));
		return chain;
	}

	@Override
	public Optional<String> first_invalid_form_id()
	{
		// A missing or empty Product/@id, read from this UI document, makes "products" the first
		// invalid form.
		if (Strings.nullToEmpty(xpath_val("/*/Product/@id")).isEmpty())
		{
			return Optional.of("products");
		}
		return super.first_invalid_form_id();
	}

}
