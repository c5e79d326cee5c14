/*
 * Runs an investment-note wizard as a UI document whose transformation chain always applies the
 * document's own template, then at most one form stylesheet, picked by the wizard level current at
 * transform time. The second constructor seeds the inherited session with the String-to-String
 * pairs of a caller's map. Before each transform, every session entry and the last depot sync
 * timestamp are copied into the stylesheet parameters, so the forms can read them. The session map
 * is the state shared between construction and transformation.
 */
package ima.controller;

import fad.app.impl.Application;

import ima.history.IMA_ui_history_mgr;

import java.util.Map;
import java.util.Map.Entry;

import managed_data.Abstract_document;
import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_stylesheet;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;
import managed_data.Xsl_transformation_chain_element;

public class Investment_note_ui_document extends IMA_ui_document {

	public Investment_note_ui_document(String conf_file_name, Managed_ui_document parent, Managed_document model_document,
			IMA_ui_history_mgr history_mgr) throws Managed_exception {
		super(conf_file_name, parent, model_document, history_mgr);
	}

	/**
	 * Only entries whose key and value are both Strings are copied; for example, {"a"="b", "n"=5}
	 * adds only "a". The rest are dropped without notice.
	 */
	public Investment_note_ui_document(String conf_file_name, Managed_ui_document parent, Managed_document model_document,
			IMA_ui_history_mgr history_mgr, Map<Object, Object> session) throws Managed_exception {
		super(conf_file_name, parent, model_document, history_mgr);

		// The raw cast relies on getSession() returning a map that accepts puts.
		final Map<String, Object> sessionMap = (Map) getSession();
		for (Entry<Object, Object> entry : session.entrySet()) {
			if (entry.getKey() instanceof String && entry.getValue() instanceof String) {
				sessionMap.put((String) entry.getKey(), (String) entry.getValue());
			}
		}
	}

	@Override
	public boolean on_pre_transform(Managed_transformation_chain chain, Abstract_document ex_doc, Map<Object, Object> parameters,
			boolean do_store) {
		// The super call runs first, so session entries with the same key replace any parameter it
		// set.
		super.on_pre_transform(chain, ex_doc, parameters, do_store);

		final Map<String, Object> sessionMap = (Map) getSession();
		for (Entry<String, Object> entry : sessionMap.entrySet()) {
			parameters.put(entry.getKey(), entry.getValue());
		}
		// This is put last, so it wins over a session entry of the same name; the value is
		// whatever "lastSync" holds under the "Depots" memento child.
		parameters.put("depot_last_sync_timestamp", Application.getInstance().getMemento().getChild("Depots", true).getString("lastSync"));

		// Returns true whatever the super call returned.
		return true;
	}

	@Override
	protected Managed_transformation_chain create_default_transformation_chain() {
		Managed_transformation_chain chain = new Managed_transformation_chain(this);

		Managed_configuration mcf = this.model_document().configuration();
		// The main template is added without a condition and so takes part in every transform.
		Managed_stylesheet template = mcf.getTemplate(getTemplateId());
		Managed_stylesheet selection_formular = mcf.getTemplate("datenuebernahme");
		Managed_stylesheet preselection_formular = mcf.getTemplate("preselection");
		Managed_stylesheet basic_data_formular = mcf.getTemplate("grunddaten");
		Managed_stylesheet person_formular = mcf.getTemplate("personen");
		Managed_stylesheet investment_purpose_formular = mcf.getTemplate("anlagezweck");
		Managed_stylesheet investment_goal_formular = mcf.getTemplate("anlageziele");
		Managed_stylesheet risk_attitude_formular = mcf.getTemplate("risikoeinstellung");
		Managed_stylesheet chance_risk_profile_formular = mcf.getTemplate("chance-risiko-profil");
		Managed_stylesheet risk_capacity_formular = mcf.getTemplate("verlusttragfaehigkeit");
		Managed_stylesheet sustainability_formular = mcf.getTemplate("nachhaltigkeit");
		Managed_stylesheet depot_formular = mcf.getTemplate("depots");
		Managed_stylesheet addition_formular = mcf.getTemplate("neuanlage");
		Managed_stylesheet investment_note_formular = mcf.getTemplate("zusammenfassung");

		chain.addXslStylesheetToTransformationChain(template);
		// Each predicate ignores its argument and calls current_wizard_level() when the chain
		// runs, not when it is built. Matching is exact and case-sensitive, so a level string that
		// fits none of these adds no form. Template ids and level names are separate keys: the
		// "datenuebernahme" form belongs to the level "Anlegerprofil".
		chain.add(new Xsl_transformation_chain_element(selection_formular, (ts) -> "Anlegerprofil".equals(current_wizard_level())));
		chain.add(new Xsl_transformation_chain_element(preselection_formular, (ts) -> "Vorauswahl".equals(current_wizard_level())));
		chain.add(new Xsl_transformation_chain_element(basic_data_formular, (ts) -> "Grunddaten".equals(current_wizard_level())));
		chain.add(new Xsl_transformation_chain_element(person_formular,     (ts) -> "Person".equals(current_wizard_level())));
		chain.add(new Xsl_transformation_chain_element(investment_purpose_formular, (ts) -> "Anlagezweck".equals(current_wizard_level())));
		chain.add(new Xsl_transformation_chain_element(investment_goal_formular,    (ts) -> "Anlageziele".equals(current_wizard_level())));
		chain.add(new Xsl_transformation_chain_element(risk_attitude_formular,      (ts) -> "Risikoeinstellung".equals(current_wizard_level())));
		chain.add(new Xsl_transformation_chain_element(chance_risk_profile_formular, (ts) -> "Chance-Risiko-Profil".equals(current_wizard_level())));
		chain.add(new Xsl_transformation_chain_element(risk_capacity_formular, (ts) -> "verlusttragfaehigkeit".equals(current_wizard_level())));
		chain.add(new Xsl_transformation_chain_element(sustainability_formular,     (ts) -> "Nachhaltigkeit".equals(current_wizard_level())));
		chain.add(new Xsl_transformation_chain_element(depot_formular,    (ts) -> "Depots".equals(current_wizard_level())));
		chain.add(new Xsl_transformation_chain_element(addition_formular, (ts) -> "Neuanlage".equals(current_wizard_level())));
		chain.add(new Xsl_transformation_chain_element(investment_note_formular, (ts) -> "Zusammenfassung".equals(current_wizard_level())));
		return chain;
	}
}
