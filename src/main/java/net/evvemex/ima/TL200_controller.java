/*
 * Controller for the Note entity that serves an investment note as an HTML page and applies
 * single-value edits to it. on_show and on_update both build a document id from the route id and
 * load the existing Investment_note from the managed context. They switch it to the RICH state,
 * build its tl200 web UI document and run the XSL transformer with HTML output. on_update also
 * stores the UI document in the session and redirects to /note/investment/tl200/{id}. Invalid ids
 * and missing notes become Not_found, and other managed, XSL and IO errors are rethrown as
 * RuntimeException.
 */
package net.evvemex.ima;

import fad.web_engine.Mime_type;
import fad.web_engine.Web_engine_base;
import fad.xml.dom.XSLException;
import fad.xml.dom.XSL_transformer;

import ima.controller.Investment_note;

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

public class TL200_controller extends Managed_web_controller {

	public TL200_controller(final Web_engine_base web_engine) {
		super(web_engine);
	}

	@Override
	protected String entity_name() {
		return "Note";
	}

	/**
	 * Both handlers render the note through this same UI dialog definition.
	 */
	private Managed_ui_document ui_document(final Investment_note note) throws Managed_exception {
		return note.create_ui_document("dialog_tl200-web");
	}

	@Override
	protected Object on_show(final String id) {
		// Headers are set before anything is written; .get() assumes the html extension has a MIME
		// mapping.
		response().content_type_string(
			Mime_type.mime_type_for_file_extension("html").get()
		);
		response().encoding("utf-8");

		try {
			final Managed_document_id doc_id = new Managed_document_id(entity_name().concat("/").concat(id).concat(".xml"));
			// When existing gives null for an unknown document, the request is answered with not
			// found, as an invalid id is.
			Investment_note note = (Investment_note) app_advisor().managed_context().existing(doc_id);
			if (note == null) {
				throw new Web_response.Not_found_exception();
			}
			note.turn_into(Managed_document.StateType.RICH);

			final XSL_transformer xsl_transformer = XSL_transformer.create();
			final Map<String, String> parameters_map = new HashMap<>();

			parameters_map.put("web_engine", engine().name());

			final Managed_ui_document ui_document = ui_document(note);
			// The engine's name is passed to the UI document's transform as the web_engine
			// parameter.
			ui_document.transform(true, parameters_map);

			// Output is HTML, indented, with no XML declaration and UTF-8 encoding, matching the
			// response encoding set above.
			xsl_transformer.set_output_property("method", "html");
			xsl_transformer.set_output_property("indent", "yes");
			xsl_transformer.set_output_property("omit-xml-declaration", "true");
			xsl_transformer.set_output_property("encoding", "UTF-8");

			// The page is written straight into the response output stream, and the handler then
			// returns null.
			xsl_transformer.transform(
				ui_document.xml_root_element(),
				new StreamResult(response().output_stream())
			);
		}
		catch (final Invalid_document_id_error invalid_doc_id) {
			throw new Web_response.Not_found_exception();
		}
		catch (final Managed_exception transform_excp) {
			throw new RuntimeException(transform_excp);
		}
		catch (final XSLException|IOException exception) {
			// XSL and IO errors propagate as a server error.
			throw new RuntimeException(exception);
		}

		return null;
	}

	@Override
	protected String id(final Web_request request) {
		// The first route parameter is taken as the note id.
		return request.route_param(0);
	}

	@Override
	protected Object on_update(final String id, String path, String value) {
		response().content_type_string(
			Mime_type.mime_type_for_file_extension("html").get()
		);
		response().encoding("utf-8");

		try {
			// The id gets an ".xml" suffix here, as in on_show, so "42" becomes "Note/42.xml".
			final Managed_document_id doc_id = new Managed_document_id(entity_name().concat("/").concat(id).concat(".xml"));
			Investment_note note = (Investment_note) app_advisor().managed_context().existing(doc_id);
			if (note == null) {
				throw new Web_response.Not_found_exception();
			}
			note.turn_into(Managed_document.StateType.RICH);

			final Managed_ui_document ui_document = ui_document(note);
			// Edits go to the model document behind the UI document, which is then transformed
			// again.
			final Managed_document document = ui_document.model_document();
			// the value is only applied when a path and a value are given
			final Optional<String> value_param = request().query_param("value");
			request().query_param("path").ifPresent(path_param -> value_param.ifPresent(value_text -> document.set_value(path_param, value_text)));
			ui_document.transform();


			final XSL_transformer xsl_transformer = XSL_transformer.create();

			final Map<String, String> parameters_map = new HashMap<>();
			parameters_map.put("web_engine", engine().name());
			// Unlike on_show, the engine name is set on the XSL transformer itself.
			xsl_transformer.setParameters(parameters_map);
			xsl_transformer.set_output_property("method", "html");
			xsl_transformer.set_output_property("indent", "yes");
			xsl_transformer.set_output_property("omit-xml-declaration", "true");
			xsl_transformer.set_output_property("encoding", "UTF-8");

			// The page is the answer only on the embedded engine, whose redirect does nothing; elsewhere
			// the redirect below answers, and a page written first would have committed the response.
			if (engine() instanceof Web_engine) xsl_transformer.transform(
				ui_document.xml_root_element(),
				new StreamResult(response().writer())
			);

			// The UI document is kept in the session, keyed by the model document's id string.
			request().session().attribute(document.id().document_id(), ui_document);

			// For id "42" the redirect goes to /note/investment/tl200/42, using the id without the
			// .xml suffix.
			final String location = String.format("/note/investment/tl200/%s", id);
			response().redirect(location);
		}
		catch (XSLException | IOException exception) {
			// As in on_show, XSL and IO errors propagate here, and an invalid id answers not found.
			throw new RuntimeException(exception);
		}
		catch (final Invalid_document_id_error invalid_doc_id) {
			throw new Web_response.Not_found_exception();
		}
		catch (final Managed_exception transform_excp) {
			throw new RuntimeException(transform_excp);
		}

		return null;
	}
}
