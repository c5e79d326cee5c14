/*
 * Renders a contract's transfer page as HTML and applies single-value edits to it. Both handlers
 * resolve the route id to a managed contract document, make it and its mails rich, build the
 * "transfer-web" UI document, and stream it through an XSL transformer set to indented HTML in
 * UTF-8. on_show writes the page straight to the response. on_update first writes a query-supplied
 * value into the model, stores the UI document in the session and redirects back to the transfer
 * page, writing the page itself only on the embedded engine.
 */
package net.evvemex.ima;

import fad.web_engine.Mime_type;
import fad.web_engine.Web_engine_base;
import fad.xml.dom.XSLException;
import fad.xml.dom.XSL_transformer;

import ima.controller.Contract;
import ima.controller.Mail;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.stream.StreamResult;

import managed_data.Invalid_document_id_error;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_ui_document;

import wt_kit.Web_request;
import wt_kit.Web_response;

public class Contract_transfer_controller extends Managed_web_controller {

	public Contract_transfer_controller(Web_engine_base web_engine) {
		super(web_engine);
	}

	@Override
	protected String entity_name() {
		return "Contract";
	}
	/**
	 * Each call builds a new UI document from the "transfer-web" definition, so edits made by
	 * on_update reach the session only through the attribute stored there.
	 */
	private Managed_ui_document ui_document(Contract contract) throws Managed_exception {
		return contract.create_ui_document("transfer-web");
	}

	@Override
	protected String id(Web_request web_request) {
		// The first route parameter is the contract id. on_show and on_update both append ".xml"
		// to it.
		return web_request.route_param(0);
	}

	@Override
	protected Object on_show(String id) {
		response().content_type_string(
				Mime_type.mime_type_for_file_extension("html").get());
		response().encoding("utf-8");

		try {
			// The document id joins the entity name, the route id and ".xml"; for id "42" it is
			// "Contract/42.xml".
			final String xml_id = 
					entity_name().concat("/").concat(id).concat(".xml");
			final Managed_document_id document_id = new Managed_document_id(xml_id);
			final Contract contract = (Contract) app_advisor().managed_context().existing(document_id);
			// A well-formed id with no stored contract gives 404, the same as a malformed id
			// caught below.
			if (null == contract) {
				throw new Web_response.Not_found_exception();
			}
			// The contract is made rich before its UI document is created and its mails are read.
			contract.turn_into(Managed_document.StateType.RICH);

			final XSL_transformer transformer = XSL_transformer.create();
			Map<String, Object> params = new HashMap<>();

			params.put("web_engine", engine().name());
			// Each mail's root element is collected after the mail is made rich; the "mails"
			// parameter is added only when there is at least one, so a contract without mails
			// passes web_engine alone.
			Set<Object> mail_nodes = new HashSet<>();
			for (Mail mail : contract.mails()) {
				Managed_document rich_mail = mail.turn_into(Managed_document.StateType.RICH);
				mail_nodes.add(rich_mail.xml_root_element());
			}
			if (mail_nodes.size() > 0) {
				params.put("mails", mail_nodes);
			}
			final Managed_ui_document ui_document =  ui_document(contract);
			// Here the parameters go to the UI document's own transform with outer HTML off, and
			// the transformer below only serialises its root.
			ui_document.transform(false, params);
			transformer.set_output_property(OutputKeys.METHOD, "html");
			transformer.set_output_property(OutputKeys.INDENT, "yes");
			transformer.set_output_property(OutputKeys.OMIT_XML_DECLARATION, "true");
			transformer.set_output_property(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(ui_document.xml_root_element(), new StreamResult(response().output_stream()));
		} catch (Invalid_document_id_error e) {
			// Invalid_document_id_error is caught before Managed_exception, so a bad id still maps
			// to 404.
			throw new Web_response.Not_found_exception();
		} catch (Managed_exception e_managed) {
			throw new RuntimeException(e_managed);
		}
		 catch (XSLException e_xsl) {
			// XSL and I/O failures are rethrown so the request fails instead of returning partial
			// output.
			throw new RuntimeException(e_xsl);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// The page is already written to the response stream, so there is no return value.
		return null;
	}
	
	@Override
	protected Object on_update(String id, String field, String value) {

		response().content_type_string(
				Mime_type.mime_type_for_file_extension("html").get());
		response().encoding("utf-8");
		try {
			final String xml_id = 
					entity_name().concat("/").concat(id).concat(".xml");
			final Managed_document_id document_id = new Managed_document_id(xml_id);
			final Contract contract = (Contract) app_advisor().managed_context().existing(document_id);
			if (null == contract) {
				throw new Web_response.Not_found_exception();
			}
			// The same lookup and 404 rules as on_show apply before any value is written.
			contract.turn_into(Managed_document.StateType.RICH);
			final Managed_ui_document ui_document =  ui_document(contract);
			Managed_document model_document = ui_document.model_document();
			Optional<String> value_str = request().query_param("value");
			Optional<String> path_str = request().query_param("path");
			// A value is written only when "path" and "value" query parameters are present.
			path_str.ifPresent((path)->value_str.ifPresent((value_text)->model_document.set_value(path, value_text)));
			// The UI document is transformed again after the write, so the new value is in its
			// root when it is serialised or saved in the session.
			ui_document.transform();
			
			XSL_transformer transformer = XSL_transformer.create();
			Map<String, Object> params = new HashMap<>();

			params.put("web_engine", engine().name());
			Set<Object> mail_nodes = new HashSet<>();
			for (Mail mail : contract.mails()) {
				Managed_document rich_mail = mail.turn_into(Managed_document.StateType.RICH);
				mail_nodes.add(rich_mail.xml_root_element());
			}
			if (mail_nodes.size() > 0) {
				params.put("mails", mail_nodes);
			}
			// Unlike on_show, the mail parameters are given to the transformer itself.
			transformer.setParameters(params);
			transformer.set_output_property(OutputKeys.METHOD, "html");
			transformer.set_output_property(OutputKeys.INDENT, "yes");
			transformer.set_output_property(OutputKeys.OMIT_XML_DECLARATION, "true");
			transformer.set_output_property(OutputKeys.ENCODING, "UTF-8");
			// The page is the answer only on the embedded engine, whose redirect does nothing; elsewhere
			// the redirect below answers, and a page written first would have committed the response.
			if (engine() instanceof Web_engine) transformer.transform(ui_document.xml_root_element(), new StreamResult(response().writer()));
			// The session attribute is keyed by the model document's id, which is the key for
			// later reads of this edited UI document.
			request().session().attribute(model_document.id().document_id(), ui_document);
			// For id "42" the redirect goes to "/transfer/42".
			final String redirect_path = String.format("/transfer/%s", id);
			response().redirect(redirect_path);
		} catch (XSLException | IOException e) {
			throw new RuntimeException(e);
		} catch (Invalid_document_id_error e) {
			throw new Web_response.Not_found_exception();
		} catch (Managed_exception e_managed) {
			throw new RuntimeException(e_managed);
		}
		return null;

	}

}
