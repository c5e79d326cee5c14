/*
 * Renders merge documents stored under the Untyped entity as HTML and applies single value edits
 * to them. Show loads the document and turns it into a 'merge_web' UI document, transformed with
 * the web engine's name as a parameter. It then streams the result as UTF-8 HTML. Update does the
 * same lookup and optionally sets one value at a path given by query parameters. It then
 * re-transforms, writes HTML to the response writer, stores the UI document in the session under
 * the model's document id and redirects to merge_web.
 */
package net.evvemex.ima;

import fad.web_engine.Mime_type;
import fad.web_engine.Web_engine_base;
import fad.xml.dom.XSLException;
import fad.xml.dom.XSL_transformer;

import ima.controller.Merge;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.xml.transform.stream.StreamResult;

import managed_data.Invalid_document_id_error;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_ui_document;

import wt_kit.Web_request;
import wt_kit.Web_response;

public class Merge_controller extends Managed_web_controller {

	public Merge_controller(Web_engine_base engine) {
		super(engine);
	}

	@Override protected String entity_name() {
		return "Untyped";
	}

	private Managed_ui_document ui_document(Merge data_document) throws Managed_exception {
		return data_document.create_ui_document("merge_web");
	}

	/**
	 * The content type and encoding are set before the id check, so they are already in place for
	 * a not-found answer.
	 */
	@Override protected Object on_show(String document_id) {
		response().content_type_string(Mime_type.mime_type_for_file_extension("html").get());
		response().encoding("utf-8");
		if (contains_parent_segment(document_id)) throw new Web_response.Not_found_exception();
		try {
			// Example: id 'm1' resolves to Untyped/m1.xml; a document of another type there fails
			// the cast to Merge with ClassCastException.
			Managed_document_id merge_document_id = new Managed_document_id(
					entity_name()
					.concat("/")
					.concat(document_id)
					.concat(".xml")
			);
			Merge merge_document =
					(Merge) app_advisor().managed_context().existing(merge_document_id);
			if (merge_document == null) throw new Web_response.Not_found_exception();
			merge_document.turn_into(Managed_document.StateType.RICH);
			XSL_transformer transformer = XSL_transformer.create();
			Map<String, String> parameters = new HashMap<>();
			parameters.put("web_engine", engine().name());
			Managed_ui_document ui_document = ui_document(merge_document);
			ui_document.transform(false, parameters);
			transformer.set_output_property("method", "html");
			transformer.set_output_property("indent", "yes");
			transformer.set_output_property("omit-xml-declaration", "true");
			transformer.set_output_property("encoding", "UTF-8");
			transformer.transform(ui_document.xml_root_element(), new StreamResult(response().output_stream()));
		}
		catch (Invalid_document_id_error x) {throw new Web_response.Not_found_exception();}
		catch (Managed_exception x) {throw new RuntimeException(x);}
		catch (IOException | XSLException e) {throw new RuntimeException(e);}
		return null;
	}

	/**
	 * Unlike in the base class, the id is the first route parameter.
	 */
	@Override protected String id(Web_request request) {
		return request.route_param(0);
	}

	/**
	 * Splits on both '/' and '\\', so a '..' segment is caught after either separator.
	 */
	private static boolean contains_parent_segment(String id) {
		if (id == null) return false;
		for (String segment : id.split("[/\\\\]")) {
			if (segment.equals("..")) return true;
		}
		return false;
	}

	@Override protected Object on_update(String id, String value, String method) {
		response().content_type_string(Mime_type.mime_type_for_file_extension("html").get());
		response().encoding("utf-8");
		if (contains_parent_segment(id)) throw new Web_response.Not_found_exception();

		try {
			// The id gets only the entity prefix, so 'm1.xml' resolves to Untyped/m1.xml.
			Managed_document_id merge_document_id = new Managed_document_id(
					entity_name()
					.concat("/")
					.concat(id)
			);
			Merge merge_document =
					(Merge) app_advisor().managed_context().existing(merge_document_id);
			if (merge_document == null) throw new Web_response.Not_found_exception();
			merge_document.turn_into(Managed_document.StateType.RICH);
			Managed_ui_document ui_document = ui_document(merge_document);
			Managed_document model = ui_document.model_document();

			// The edit goes to the model document obtained from the UI document.
			Optional<String> model_value = request().query_param("value");
			Optional<String> model_path = request().query_param("path");
			// A value is set only when "path" and "value" query parameters are present.
			if (model_path.isPresent() && model_value.isPresent()) model.set_value(model_path.get(), model_value.get());

			// Transformed again after the optional edit, so the HTML reflects any new value.
			ui_document.transform();

			XSL_transformer transformer = XSL_transformer.create();
			Map<String, String> parameters = new HashMap<>();
			parameters.put("web_engine", engine().name());
			transformer.setParameters(parameters);
			transformer.set_output_property("method", "html");
			transformer.set_output_property("indent", "yes");
			transformer.set_output_property("omit-xml-declaration", "true");
			transformer.set_output_property("encoding", "UTF-8");
			transformer.transform(ui_document.xml_root_element(), new StreamResult(response().writer()));
			request().session().attribute(model.id().document_id(), ui_document);
			response().redirect("merge_web");
		}
		catch (XSLException | IOException e) {throw new RuntimeException(e);}
		catch (Managed_exception e) {throw new RuntimeException(e);}
		return null;
	}

}
