/*
 * Remote_contract is a contract that builds a Remote_contract_ui_document for its UI and captions
 * its entities as "Antrag".
 */
package ima.controller;

import java.util.Map;

import managed_data.Managed_exception;
import managed_data.Managed_ui_document;

public class Remote_contract extends Contract {
	//*****************************************************************************************************
	@Override
	public Managed_ui_document create_ui_document(Managed_ui_document outer_document, String docid,
			Map<Object, Object> parameters) throws Managed_exception {
		// The UI receives this contract's history manager along with the caller's parameters.
		Remote_contract_ui_document ui = new Remote_contract_ui_document(docid, outer_document, this, ima_history_mgr());
		ui.putParameters(parameters);
		return ui;
	}
	//*****************************************************************************************************

	@Override
	public String entity_caption() {
		return "Antrag";
	}

}
