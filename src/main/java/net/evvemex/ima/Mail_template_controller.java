/*
 * Maps CRUD routes for mail templates stored as XML documents under /db/ima/Template/, leaving
 * request handling to the CRUD base class. Ids are turned into document paths after any '..'
 * segment is rejected. A new template gets a time-based path and a document created from the
 * template configuration; when the request carries XML, that XML becomes the root element.
 */
package net.evvemex.ima;

import fad.web_engine.Route;
import fad.web_engine.Route_base;
import fad.web_engine.Web_engine_base;

import ima.controller.Mail_template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import managed_data.Invalid_document_id_error;
import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_stylesheet;

import wt_kit.Web_request;
import wt_kit.Web_response;

import ixrerix.XmlDocument;

public class Mail_template_controller extends IMA_CRUD_controller_base<Mail_template> {

	public Mail_template_controller(Web_engine_base engine) {
		super(engine);
	}

	@Override protected Collection<Route_base> child_routes() {

		List<Route_base> routes = new ArrayList<>();
		routes.add(
				new Route("GET|POST /new").callback((request, response) -> on_new(request, response))
		);
		routes.add(
				new Route("POST /").callback((request, response) -> on_create(request, response))
		);
		routes.add(
				new Route("GET /").callback((request, response) -> on_index(request, response))
		);
		routes.add(
				new Route("GET /*(.*)").callback((request, response) -> on_show(request, response))
		);
		routes.add(
				new Route("DELETE /*").callback((request, response) -> on_delete(request, response))
		);
		routes.add(
				new Route("GET|PATCH|PUT|POST /*/edit").callback((request, response) -> on_edit(request, response))
		);
		routes.add(
				new Route("PATCH|PUT|POST /*(/)").callback((request, response) -> on_update(request, response))
		);

		return routes;
	}

	/**
	 * Both key and value return null, so this controller takes neither from the request.
	 */
	@Override protected String key(Web_request request) {
		return null;
	}

	@Override protected String value(Web_request request) {
		return null;
	}

	/**
	 * Example: id 'a/b' becomes /db/ima/Template/a/b.xml, while 'a/../b' is answered as not found;
	 * an invalid id is rethrown unchecked.
	 */
	@Override protected Managed_document_id create_document_id(final String id) {
		if (contains_parent_segment(id)) throw new Web_response.Not_found_exception();
		try { return new Managed_document_id(String.format("/db/ima/Template/%s.xml", id)); }
		catch (Invalid_document_id_error x) {throw new RuntimeException(x);}
	}

	/**
	 * Splits on both slash and backslash, so a '..' between either separator is caught; a null id
	 * counts as having no such segment.
	 */
	private static boolean contains_parent_segment(String id) {
		if (id == null) return false;
		for (String segment : id.split("[/\\\\]")) {
			if (segment.equals("..")) return true;
		}
		return false;
	}

	@Override protected Managed_stylesheet render_stylesheet() {
		return null;
	}

	@Override protected String base_name() {
		return "template";
	}

	@Override protected Mail_template create_document(Web_request request) {
		// The file name is the creation time in milliseconds, moved past the last one given out
		// in this process so that two creations never get the same path.
		String document_path = String.format("/db/ima/Template/%s.xml", next_document_time());
		Mail_template template;
		final Managed_configuration template_config = Managed_configuration.config_by_path("evvemex/ima/template/mail/1.1/config.xml");
		try {
			Managed_document_id id = new Managed_document_id(document_path);
			XmlDocument input_dom = get_input_dom(request);
			// The document is created from the template configuration, switched to the RICH state
			// and assigned before the request XML, if there is any, replaces its root element.
			template = (Mail_template) template_config.create(id);
			template.turn_into(Managed_document.StateType.RICH);
			template.assign();
			if (input_dom != null) template.xml_root_element(input_dom.getRootElement());
			return template;
		}
		catch (Managed_exception x) {throw new RuntimeException(x);}
	}

}
