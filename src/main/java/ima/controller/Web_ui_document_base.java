package ima.controller;

import ima.history.IMA_ui_history_mgr;

import java.util.Optional;

import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_ui_document;

public abstract class Web_ui_document_base extends IMA_ui_document
{
	/**
	 * Creates an ui document.
	 *
	 * @param id The id.
	 * @param initial_mode     The initial ui mode.
	 * @param model_document   The model document.
	 * @param Web_ui_document_mgr   The ui document manager the new ui should refer to.
	 */
	public Web_ui_document_base( String id, Managed_ui_document initial_mode,
	                             Managed_document model_document, IMA_ui_history_mgr Web_ui_document_mgr )
		throws Managed_exception
	{
		super( id, initial_mode, model_document, Web_ui_document_mgr );
	}
	
	public Web_ui_document_base( Managed_document data_model )
	{
		super( data_model );
	}
	
	public Web_ui_document_base( String id, Managed_ui_document parent, Managed_document document )
	{
		super( id, parent, document );
	}
	
	public boolean is_form_invalid(String form_id)
	{
		return xpath_bool(String.format("exists(//form[@id eq '%s'][.//*[@required][@validity != 'valid'][1]][1])", form_id));
	}
	
	public Optional<String> first_invalid_form_id()
	{
		
		return Optional.ofNullable(xpath_val("//form[.//*[@validity][not(@disabled)][@validity != 'valid'][1]][1]/ancestor-or-self::*[@id and contains(@class, 'level')][1]/@id"))
		.map(v -> v.isEmpty() ? null: v);
		
	}

}
