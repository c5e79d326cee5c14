/*
 * Base class for controllers that expose the managed documents of one entity type over the web,
 * with subclasses supplying the entity name. Show looks up <entity>/<id>.xml in the managed
 * context. It returns the document as XML, or renders it to HTML through the view named in the
 * 'view' query parameter. Index lists links to every document id that the default persistent store
 * yields for the entity's configuration. Ids with a '..' segment, and unknown or invalid ids, are
 * answered as not found.
 */
package net.evvemex.ima;

import fad.app.impl.Application;
import fad.collection.Sets;
import fad.web_engine.Mime_type;
import fad.web_engine.Web_engine_base;
import fad.web_engine.controller.CRUD_controller;
import fad.xml.dom.XSLException;
import fad.xml.dom.XSL_transformer;

import java.io.IOException;
import java.util.Locale;
import java.util.Optional;

import javax.xml.transform.stream.StreamResult;

import galteza.text.Strings;

import managed_data.Fetch_request_iterator_base;
import managed_data.Invalid_document_id_error;
import managed_data.Managed_configuration;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_fetch_request;
import managed_data.Managed_ui_document;

import wt_kit.Web_request;
import wt_kit.Web_response;

public abstract class Managed_web_controller extends CRUD_controller {

	public Managed_web_controller(Web_engine_base engine) {
		super(engine);
	}

	protected abstract String entity_name();

	@Override protected IMA_app_advisor app_advisor() {
		return (IMA_app_advisor) Application.app_advisor();
	}

	/**
	 * The id is the second-to-last route parameter; with parameters ['x', 'xml'] it is 'x'.
	 */
	@Override protected String id(Web_request request) {
		return request.route_param(request.route_params().size() - 2);
	}

	/**
	 * Takes the last route parameter and maps an empty string to an empty Optional.
	 */
	protected Optional<String> file_extension() {
		return Optional.ofNullable(
				Strings.emptyToNull(request().route_param(request.route_params().size() - 1))
		);
	}

	@Override protected Object on_show(String id) {
		this.file_extension();
		final Optional<String> view_name = request().query_param("view");

		if (contains_parent_segment(id)) throw new Web_response.Not_found_exception();

		// An id that cannot form a document id is reported as not found; other managed errors are
		// rethrown unchecked.
		try {
			// Example: entity name 'Claim' and id '42' give the document id Claim/42.xml.
			Managed_document_id document_id = new Managed_document_id(
					entity_name()
					.concat("/")
					.concat(id)
					.concat(".xml")
			);
			Managed_document document = app_advisor().managed_context().existing(document_id);
			if (document == null) throw new Web_response.Not_found_exception();
			// The document is turned into the RICH state before either output path reads it.
			document.turn_into(Managed_document.StateType.RICH);

			if (!view_name.isPresent()) {
				response().content_type_string(Mime_type.mime_type_for_file_extension("xml").get());
				return document.toXml();
			}
			else {
				// After the UI document's transform, its root element is written as UTF-8 HTML
				// straight to the response stream, and null is returned because the body is
				// already written.
				Managed_ui_document ui_document = new Managed_ui_document(view_name.get(), null, document);
				ui_document.transform(true);
				response().content_type_string(Mime_type.mime_type_for_file_extension("html").get());
				XSL_transformer transformer = XSL_transformer.create();
				transformer.set_output_property("method", "html");
				transformer.set_output_property("encoding", "UTF-8");
				try {
					transformer.transform(
							ui_document.xml_root_element(),
							new StreamResult(response().output_stream())
					);
					return null;
				}
				catch (XSLException | IOException x) {throw new RuntimeException(x);}
			}
		}
		catch (Invalid_document_id_error x) {throw new Web_response.Not_found_exception();}
		catch (Managed_exception x) {throw new RuntimeException(x);}
	}

	private static boolean contains_parent_segment(String id) {
		if (id == null) return false;
		for (String segment : id.split("[/\\\\]")) {
			if (segment.equals("..")) return true;
		}
		return false;
	}

	/**
	 * Stores the request and response in the inherited fields, then delegates to the no-argument
	 * variant.
	 */
	@Override protected Object on_index(Web_request request, Web_response response) {
		this.request = request;
		this.response = response;
		return on_index();
	}

	public IMA_managed_document_model document_model() {
		return app_advisor().managed_document_model();
	}

	@Override protected Object on_index() {

		Managed_configuration person_config = document_model().for_entity_name(entity_name());
		// An entity without a configuration (Untyped) has no documents to list.
		if (person_config == null) throw new Web_response.Not_found_exception();
		Managed_fetch_request.ManagedIdFetchRequest fetch_request = new Managed_fetch_request.ManagedIdFetchRequest(
				Sets.newHashSet(person_config)
		);
		Managed_context context = app_advisor().managed_context();

		StringBuilder buffer = new StringBuilder();
		buffer.append("<html>");

		try {

			Fetch_request_iterator_base request_iterator = context.getDefaultPersistentStore().iterator(fetch_request);
			buffer.append("<ul>");
			// Each id becomes one list item linking to /<entity lower-cased>/<id>.xml; for
			// example, entity 'Claim' and id '7' link to /claim/7.xml. Locale.ROOT keeps the
			// lower-casing independent of the default locale, and an empty store yields an empty
			// list.
			while (request_iterator.hasNext()) {
				Managed_document_id document_id = request_iterator.next();
				String document_name = document_id.document_id();
				buffer.append("<li>");
				buffer.append("<a href=\"/".concat(entity_name().toLowerCase(Locale.ROOT)).concat("/").concat(document_name).concat(".xml\">"));
				buffer.append(document_id);
				buffer.append("</a>");
				buffer.append("</li>");
			}
			buffer.append("</ul>");
			buffer.append("</html>");
			return buffer.toString();
		}
		catch (Managed_exception x) {throw new RuntimeException(x);}

	}
}
