/*
 * Serves the dashboard pages built from the application preferences and the Swing window state.
 * Route callbacks save the request and response into the controller, gather a small string map
 * (level, toolbar mode, page and active view ids) and pass it to on_request. On POST, on_request
 * first copies query values whose keys begin with "/" into the preferences. It then transforms the
 * named UI document and renders it through the shared web.xsl stylesheet, with the preferences
 * root as the "data" parameter.
 */
package net.evvemex.ima;

import fad.app.IApplicationWindow;
import fad.app.error.Error_support;
import fad.app.impl.Application;
import fad.swingXt.Swing_chrome_view;
import fad.swingXt.Swing_frame;
import fad.web_engine.Route;
import fad.web_engine.Route_base;
import fad.web_engine.Web_engine_base;
import fad.xml.dom.XSLException;
import fad.xml.dom.XSL_transformer;

import ima.controller.Preferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.JComponent;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.stream.StreamResult;

import managed_data.File_line;
import managed_data.Managed_exception;
import managed_data.Managed_stylesheet;
import managed_data.Managed_ui_document;

import net.evvemex.ida.gui.Managed_app_view;

import wt_kit.Web_request;
import wt_kit.Web_response;

public class Dashboard_web_controller extends Managed_web_controller {

	public Dashboard_web_controller(final Web_engine_base web_engine) {
		super(web_engine);
	}

	@Override
	protected Collection<Route_base> child_routes() {
		// The routes are added in this order, with "/" first, then level, toolbar, view and tabs.
		List<Route_base> routes = new ArrayList<>();

		// dashboard routes
		routes.add(new Route("GET|POST /").callback(this::on_index));

		routes.add(new Route("GET|POST /level/*")
				.callback(this::on_level));

		routes.add(new Route("GET|POST /toolbar/*")
				.callback(this::on_toolbar));

		routes.add(new Route("GET|POST /view/*")
				.callback(this::on_view));

		routes.add(new Route("GET|POST /tabs").callback(this::on_tabs));

		return routes;
	}

	private Object on_tabs(Web_request request, Web_response response) {
		// Only the first window is used; the tabs come from its toolbar when that toolbar is a
		// Swing_chrome_view, otherwise the result is null.
		final IApplicationWindow window = Application.getWindowManager().getWindows()[0];
		if(null != window) {
			Swing_frame root_view = (Swing_frame) window.getComponent();
			JComponent view = root_view.getToolBar();
			if (view instanceof Swing_chrome_view) {
				Swing_chrome_view toolbar = (Swing_chrome_view)view;
				return toolbar.html_text();
			}
		}
		return null;
	}

	private Object on_view(Web_request request, Web_response response) {
		// on_request reads this.request and response(), so each callback stores them before
		// calling it.
		this.request = request;
		this.response = response;
		// On this route the parameter is the UI document name, not a mode value;
		// "/view/dashboard-web" renders "dashboard-web" with page and view ids.
		String mode = request.route_param(0);
		Map<String, String> data = new HashMap<>();
		IApplicationWindow active_window = Application.getActiveWindow();
		if (null != active_window) {
			data.put("page_id", active_window.getPage().getId());
			if (null != active_window.getPage().getActiveView()) {
				final Object view_view = active_window.getPage().getActiveView();
				if (view_view instanceof Managed_app_view) {
					final Managed_app_view managed_view = (Managed_app_view)view_view;
					// active_view_id is added only when the active view is a Managed_app_view, so
					// the stylesheet may get page_id alone.
					data.put("active_view_id", managed_view.legacy_page_id());
				}
			}
		}
		return on_request(data, mode);
	}

	private Object on_toolbar(Web_request request, Web_response response) {
		this.request = request;
		this.response = response;
		String mode = request.route_param(0);
		Map<String, String> data = new HashMap<>();
		// The toolbar mode goes in as data, and the document is always "toolbar-web".
		data.put("mode", mode);
		return on_request(data, "toolbar-web");
	}

	private Object on_level(Web_request request, Web_response response) {
		this.request = request;
		this.response = response;
		String level = request.route_param(0);

		Map<String, String> data = new HashMap<>();
		data.put("current_level", level);
		try {
			// A failed store is reported rather than thrown, so the dashboard still renders for
			// the requested level.
			Preferences.app_preferences().store(File_line.file_line("on_level"));
		} catch (Managed_exception e_managed) {
			Error_support.report(e_managed);
		}
		return on_request(data, "dashboard-web");
	}

	@Override
	protected String entity_name() {
		return "Preferences";
	}

	@Override
	protected Object on_create() {
		return on_index();
	}

	@Override
	protected Object on_index() {
		return on_request(Collections.emptyMap(), "dashboard-web");
	}

	protected Object on_request(Map<String, String> data, String docName) {
		return on_request(data, docName, false);
	}

	protected Object on_request(Map<String, String> data, String docName, boolean outerHtml) {
	
		Preferences prefs = Preferences.app_preferences();
		// The POST check uses this.request, which must already be assigned for the current call.
		if (this.request.method() == Web_request.Method.POST) {
			// query keys starting with "/" are preference paths
			for (final Object query_key : this.request().query_param_keys().stream()
				  .filter((name) -> name.startsWith("/")).toArray()) {
				final Optional<String> value = this.request().query_param(query_key.toString());
				{
					// A key with no value stores null at that path, so "/a/b" with an empty query
					// value clears it.
					prefs.set_value(query_key.toString(), value.orElse(null));
				}
			}
		}
		try {
			Managed_ui_document doc = prefs.create_ui_document(docName);
			final Map<String, Object> params = new HashMap<>();
			params.put("web_engine", this.engine().name());
			// data is added after web_engine, so a data entry with key "web_engine" replaces the
			// engine name.
			params.putAll(data);
			// outerHtml goes to the UI document's transform; the two-argument on_request passes
			// false.
			doc.transform(outerHtml, params);
			response().content_type_string("text/html; charset=utf-8");
			response().encoding("utf-8");

			XSL_transformer xsl = XSL_transformer.create(new Managed_stylesheet("evvemex/ima/share/web.xsl"));
			xsl.set_output_property(OutputKeys.METHOD, "html");
	
			xsl.set_output_property(OutputKeys.OMIT_XML_DECLARATION, "true");
			response().content_type_string("text/html; charset=utf-8");
			response().encoding("utf-8");

			xsl.setParameter("web_engine", this.engine().name());
			// The stylesheet gets the preferences as a separate node, next to the transformed UI
			// document it processes.
			xsl.setParameter("data", prefs.xml_root_element().underlying_impl());
			xsl.transform(doc.xml_root_element(), new StreamResult(response().writer()));
		} catch (Managed_exception | XSLException | IOException e) {
			throw new RuntimeException(e);
		}
		return null;
	}

}
