package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Node_base;
import fad.markup.Processor;
import fad.swingXt.binding.data.Predicate;
import fad.util.StringUtil;

import managed_data.Managed_data_model;
import managed_data.Managed_document_event_handler;
import managed_data.Managed_document_id;
import managed_data.Managed_fetch_request;
import managed_data.Managed_ui_document;
import managed_data.Persistent_store_event_listener;

import ixrerix.XML_element;
import ixrerix.XML_node;

/**
 * Represents a &lt;FetchRequestDataProvider&gt; node: a data model of the ids of the documents of
 * the entities named, comma separated, in its entity attribute, narrowed by the predicates of a
 * &lt;predicates&gt; or &lt;predicate&gt; child and limited by its limit attribute. The model
 * follows the store and document changes of the ui document, where there is one.
 */
public class Fetch_request_data_provider_node extends Node_base {

	public Fetch_request_data_provider_node(XML_element node, Mapper mapper, Processor processor) {
		super(node, mapper, processor);
	}

	@Override
	public void init() {
	}

	protected Managed_fetch_request<Managed_document_id> fetch_request() {
		String[] entities = StringUtil.split(attr_val("entity"), ",");
		if (entities == null) {
			entities = new String[0];
		}
		for (int i = 0; i < entities.length; i++) {
			entities[i] = entities[i].trim();
		}
		Managed_fetch_request<Managed_document_id> request = new Managed_fetch_request.ManagedIdFetchRequest(entities);
		for (XML_node child : nodes("*")) {
			Node predicate_node = processor().node((XML_element) child);
			if (predicate_node != null && predicate_node.object() instanceof Predicate) {
				request.add((Predicate) predicate_node.object());
			}
		}
		String limit = attr_val("limit");
		if (!limit.isEmpty()) {
			request.setLimit(Long.parseLong(limit));
		}
		return request;
	}

	@Override
	public Object instantiate() {
		Managed_ui_document ui_document = ui_document();
		if (ui_document == null) {
			return new Managed_data_model(fetch_request(), Persistent_store_event_listener.EMPTY_EVENT_BUS,
					Managed_document_event_handler.EMPTY_EVENT_BUS);
		}
		return new Managed_data_model(fetch_request(), ui_document.persistent_store_event_bus(),
				ui_document.managed_document_event_bus());
	}
}
