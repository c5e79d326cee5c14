/*
 * Builds a memo data model from a markup node. instantiate creates an id fetch request limited to
 * one note configuration, loaded by its path. It then hands that request and the UI document's
 * persistent-store and document event buses to the new model, which is returned as the provided
 * object.
 */
package ima.controller;

import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.fuml.elm.Fetch_request_data_provider_node;

import java.util.HashSet;
import java.util.Set;

import managed_data.Managed_configuration;
import managed_data.Managed_document_id;
import managed_data.Managed_fetch_request;

import ixrerix.XML_element;

public class Memo_data_model_markup_node extends Fetch_request_data_provider_node {

	public Memo_data_model_markup_node(XML_element itemXmlElem, Mapper mapper, Processor processor) {
		super(itemXmlElem, mapper, processor);
	}

	@Override
	public Object instantiate() {
		Set<Managed_configuration> configs = new HashSet<Managed_configuration>();
		configs.add( Managed_configuration.config_by_path("evvemex/ima/note/1.1/config.xml") );
		Managed_fetch_request<Managed_document_id> fetch_request = new Managed_fetch_request.ManagedIdFetchRequest( configs );

		return new Memo_data_model(fetch_request,
				ui_document().persistent_store_event_bus(),
				ui_document().managed_document_event_bus());
	}
}
