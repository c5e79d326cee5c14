/*
 * Creates a Managed_data_model fed by an Ima_error_loader and wired to the owning UI document's
 * persistent-store and managed-document event buses. No attribute connectors are registered.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Node_base;
import fad.markup.Processor;

import managed_data.Ima_error_loader;
import managed_data.Managed_data_model;
import managed_data.Managed_ui_document;

import ixrerix.XML_element;

public class ImaErrorDataProviderElement extends Node_base{
	
	public ImaErrorDataProviderElement(XML_element el, Mapper ui_gen, Processor proc) {
		super(el, ui_gen, proc);
		
	}

	@Override
	public Object instantiate() {
		
		Managed_ui_document doc = ui_document();
		
		return new Managed_data_model(new Ima_error_loader(), doc.persistent_store_event_bus(),
				doc.managed_document_event_bus());
	}

	@Override
	public void init() {
	}

}
