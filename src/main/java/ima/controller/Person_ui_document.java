/*
 * Person_ui_document is a UI document for a person record that builds an XSL transformation chain.
 * The chain starts with the stylesheet for the document's own template id, followed by one
 * conditional stylesheet per wizard section, and each section stylesheet applies only while
 * current_wizard_level() equals its label. Before each transform, when the view uses the
 * "discounts" template and the on_show_discounts parameter is "true", it first re-transforms the
 * model document and clears the flag, then hands over to the parent's pre-transform hook.
 */
package ima.controller;

import ima.history.IMA_ui_history_mgr;

import java.util.Map;

import managed_data.Abstract_document;
import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_stylesheet;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;
import managed_data.Xsl_transformation_chain_element;

public class Person_ui_document extends IMA_ui_document {
	
	public Person_ui_document(String id, Managed_ui_document parent, 
			Managed_document model_document, IMA_ui_history_mgr history_manager) throws Managed_exception {
		super(id, parent, model_document, history_manager);
	}
	
	@Override
	public boolean on_pre_transform(Managed_transformation_chain chain, Abstract_document view, Map<Object, Object> params, boolean render_task) {
		// The cast assumes every view passed here is a Person_ui_document; any other document type
		// throws ClassCastException before the is_view check runs.
		Person_ui_document  ui_doc = (Person_ui_document) view;
		String tmplId = ui_doc.getTemplateId();
		// Comparing with the literal first makes a missing on_show_discounts entry or a null
		// template id simply fail the test instead of throwing.
		if(view.is_view() && "discounts".equals(tmplId) && "true".equals(params.get("on_show_discounts"))) {
			// The model is re-transformed with the same parameter map that the view transformation
			// goes on to use.
			model_document().transform(true, params);
			// Resetting the flag in the shared map stops the model being re-transformed again on a
			// later pass: the first pass sees "true", transforms and writes "false", and the next
			// pass fails the check.
			params.put("on_show_discounts", "false");
		}
		super.on_pre_transform(chain, view, params, render_task);

		// The result of the parent hook is ignored, so this override always lets the
		// transformation continue.
		return true;
	}
	
	@Override
	protected Managed_transformation_chain create_default_transformation_chain() {
		Managed_transformation_chain chain = new Managed_transformation_chain(this);
		Managed_configuration configuration = model_document().configuration();
		// Only the base stylesheet depends on the instance's template id; every other stylesheet
		// is looked up under a fixed name.
		Managed_stylesheet xsl_document = configuration.getTemplate( getTemplateId() );
		Managed_stylesheet address = configuration.getTemplate("adresse");
		Managed_stylesheet ls_template = configuration.getTemplate("lebensabschnitt");
		Managed_stylesheet assets_template = configuration.getTemplate("assets");
		Managed_stylesheet maklervertrag = configuration.getTemplate("maklervertrag");
		Managed_stylesheet dokus = configuration.getTemplate("dokumenationen");
		Managed_stylesheet investment = configuration.getTemplate("investment");
		Managed_stylesheet bankverbindung = configuration.getTemplate("bankverbindung");
		Managed_stylesheet legitimation = configuration.getTemplate("legitimation");
		Managed_stylesheet anfragen = configuration.getTemplate("anfragen");
		Managed_stylesheet antraege = configuration.getTemplate("antraege");
		Managed_stylesheet vertraege = configuration.getTemplate("vertraege");
		Managed_stylesheet damages = configuration.getTemplate("damages");
		Managed_stylesheet follow_up = configuration.getTemplate("followup");
		Managed_stylesheet letters = configuration.getTemplate("letters");
		Managed_stylesheet notes = configuration.getTemplate("notes");
		Managed_stylesheet inbox = configuration.getTemplate("inbox");
		Managed_stylesheet outbox = configuration.getTemplate("outbox");
		Managed_stylesheet draft = configuration.getTemplate("draft");
		Managed_stylesheet sent = configuration.getTemplate("sent");
		Managed_stylesheet discounts = configuration.getTemplate("discounts");
		Managed_stylesheet verkuerzt = configuration.getTemplate("verkuerzt");
		Managed_stylesheet archiv = configuration.getTemplate("archive");
		// The base stylesheet goes in first and without a condition, ahead of all the wizard-level
		// elements.
		chain.addXslStylesheetToTransformationChain(xsl_document);
		// adresse
		chain.add( new Xsl_transformation_chain_element(address, (scope) -> 
			"Grunddaten".equals(current_wizard_level()))
			);
		
		// maklervertrag
		chain.add( new Xsl_transformation_chain_element(maklervertrag, (scope) -> 
			"Maklervertrag".equals(current_wizard_level()))
			);
		
		// Lebensabschnitt
		chain.add( new Xsl_transformation_chain_element(ls_template, (scope) -> 
			"Lebensabschnitt".equals(current_wizard_level()))
			);
		
		// Each predicate ignores its scope argument and calls current_wizard_level() when it is
		// evaluated, not when the chain is built, so one chain follows the wizard as it moves
		// between sections.
		chain.add( new Xsl_transformation_chain_element(assets_template, (scope) ->
			"Eigentum".equals(current_wizard_level()))
			);
			
		chain.add( new Xsl_transformation_chain_element(dokus, (scope) ->
			"Beratungen".equals(current_wizard_level()))
		);
		
		chain.add( new Xsl_transformation_chain_element(investment, (scope) ->
			"Investment".equals(current_wizard_level()))
		);
		
		chain.add( new Xsl_transformation_chain_element(anfragen, (scope) ->
				"Anfragen".equals(current_wizard_level()))
			);
		
		chain.add( new Xsl_transformation_chain_element(antraege, (scope) ->
				"Antraege".equals(current_wizard_level()))
				);
		
		chain.add( new Xsl_transformation_chain_element(vertraege, (scope) ->
				"Vertraege".equals(current_wizard_level()))
				);

		// Bankverbindung
		chain.add( new Xsl_transformation_chain_element(bankverbindung, (scope) ->
			"Bankverbindung".equals(current_wizard_level()))
		);
		
		// Legitimationen
		chain.add( new Xsl_transformation_chain_element(legitimation, (scope) ->
			"Legitimation".equals(current_wizard_level()))
		);
		//Schaeden:
		
		chain.add( new Xsl_transformation_chain_element(damages, (scope) ->
			"Schaeden".equals(current_wizard_level()))
		);
		
		chain.add( new Xsl_transformation_chain_element(follow_up, (scope) ->
		"Wiedervorlagen".equals(current_wizard_level()))
		);
		//Briefe
		
		chain.add( new Xsl_transformation_chain_element(letters, (scope) ->
		"Briefe".equals(current_wizard_level()))
		);
		
		//Notizen
		chain.add( new Xsl_transformation_chain_element(notes, (scope) ->
		"Notizen".equals(current_wizard_level()))
		);
		
		// The match is exact and case-sensitive, so the level must be spelled exactly
		// "Posteingang" for the inbox stylesheet to apply.
		chain.add( new Xsl_transformation_chain_element(inbox, (scope) ->
				"Posteingang".equals(current_wizard_level()))
				);
		chain.add( new Xsl_transformation_chain_element(outbox, (scope) ->
		"Postausgang".equals(current_wizard_level()))
		);
		chain.add( new Xsl_transformation_chain_element(draft, (scope) ->
		"Entwuerfe".equals(current_wizard_level()))
		);
		chain.add( new Xsl_transformation_chain_element(sent, (scope) ->
		"Gesendet".equals(current_wizard_level()))
		);
		// Rabatte
		chain.add( new Xsl_transformation_chain_element(discounts, (scope) ->
				"rabatte".equals(current_wizard_level()))
				);
		//verkuerzt
		chain.add( new Xsl_transformation_chain_element(verkuerzt, (scope) ->
		"verkuerzt".equals(current_wizard_level()))
		);
		//archive
		chain.add( new Xsl_transformation_chain_element(archiv, (scope) ->
		"archive".equals(current_wizard_level()))
		);
		
		// At most one wizard-level stylesheet can match at a time, because each label is distinct.
		return chain;
	}
}
