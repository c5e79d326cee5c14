package ima.controller;

import ima.history.IMA_ui_history_mgr;

import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_ui_document;

/**
 * <p>
 * Remote-Contract_ui_document.
 * </p>
 * 
 */
public class Remote_contract_ui_document extends Contract_ui_document
{
	/**
	 * Creates a new instance of this class and initializes it with the given arguments.
	 */
	public Remote_contract_ui_document(String name, Managed_ui_document managed_ui_document, 
										Managed_document model, IMA_ui_history_mgr ima_ui_history_mgr) throws Managed_exception
	{
		super(name, managed_ui_document, model, ima_ui_history_mgr);
	}

	@Override
	public Remote_contract model_document()
	{
		// Narrows the return type; throws ClassCastException if the model given to the constructor
		// is not a Remote_contract.
		return (Remote_contract)super.model_document();
	}
	
	
}
