/*
 * Web controller for insurance comparison documents, reached under the "comparison" base name. New
 * comparisons are built from one fixed configuration, tagged with the insurance class, given
 * tariffs and optionally seeded with input XML and a context document's "comparison" template
 * output. Besides the inherited document routes it serves an index page (plain, XML variant or
 * token clearing), an upload page and a two-stage class landing page. Route handlers store the
 * incoming request and response in fields before delegating, so the no-argument handlers read
 * them.
 */
package net.evvemex.ima;

import fad.util.SystemUtil;
import fad.web_engine.Route;
import fad.web_engine.Route_base;
import fad.web_engine.Web_engine_base;
import fad.xml.dom.XSLException;
import fad.xml.dom.XSL_transformer;

import ima.controller.Comparison;
import ima.controller.Insurance_type;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.logging.Logger;

import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamResult;

import galteza.text.Strings;

import managed_data.Invalid_document_id_error;
import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_stylesheet;
import managed_data.Managed_ui_document;
import managed_data.Managed_xsl_uri_resolver;
import managed_data.print.IDAPrintException;
import managed_data.print.Printing;

import wt_kit.Web_request;
import wt_kit.Web_response;

import ixrerix.XML_element;
import ixrerix.Xml;
import ixrerix.XmlDocument;
import ixrerix.jaxp.JAXP_node;

public class Comparison_controller extends Insurance_controller_base<Comparison> {

	public Comparison_controller(final Web_engine_base engine) {
		super(engine);
	}

	@Override
	protected IMA_app_advisor app_advisor() {
		return (IMA_app_advisor) super.app_advisor();
	}

	/**
	 * Loads the managed document whose id is the string form of context, runs its configuration's
	 * "comparison" template over it and returns the result's root element; null when nothing was
	 * loaded.
	 */
	private XML_element emplace_base_tag(Object context) throws Managed_exception {
		
		
		
		Managed_document context_doc = Managed_document.load(String.valueOf(context));
		
		if(context_doc != null) {
			return context_doc.transform(context_doc.configuration().getTemplate("comparison")).getRootElement();
		} else {
			return null;
		}
	}

	/**
	 * The path uses next_document_time(), so a value of 42 gives "/db/ima/Note/42.xml". Fixed
	 * values for type, Database and Class are set, plus a "use-template" parameter if one is in
	 * the query.
	 */
	protected Comparison create_comparison(final Insurance_type insurance_type) {
		
		
		
		long time = next_document_time();
		String path = String.format("/db/ima/Note/%s.xml", time);
		
		Managed_configuration conf = Managed_configuration.config_by_path("evvemex/web/comparison/1.2/config.xml");
		try {
			Managed_document_id doc_id = new Managed_document_id(path);
			 XmlDocument xml_dom = get_input_dom(this.request);
			Comparison model_doc = (Comparison) conf.create(doc_id);
			model_doc.turn_into(Managed_document.StateType.RICH);
			model_doc.set_value("/*/@type", "comparison");
			model_doc.set_value("/*/Database", "false");
			model_doc.set_value("/*/Class", insurance_type.id().absolute_id());
			
			request().query_param("template").ifPresent(template->{
				model_doc.putParameter("use-template", template);
			});
			
			this.setTariffs(model_doc);
			model_doc.assign();
			
			// Input XML from the request, if any, replaces the root only after assign(), so it
			// overrides the values set above.
			if(xml_dom != null) {
				model_doc.xml_root_element(xml_dom.getRootElement());
			}
			
			return model_doc;
		} catch (Managed_exception e) {
			throw new RuntimeException(e);
		}

	}

	static Logger log = SystemUtil.logger;

	@Override
	protected Managed_ui_document ui_document(String id) {
		// Every comparison view is opened with the "dialog_web" dialog.
		return ui_document(id, dialog_name);
	}

	/**
	 * Returns a when it holds a value, otherwise b; both are already evaluated by the caller.
	 */
	static <T> Optional<T> or(final Optional<T> a, final Optional<T> b) {
		return (a.isPresent()) ? a : b;
	}

	
	@Override
	protected Object on_print(String id) {
		try {
			// Prints the first printing with id "protokoll" in the format named by route param 2;
			// null when there is none.
			Iterator<Printing> it = ui_document(id).model_document().printing_by_filter(n->"protokoll".equals(n.getId())).iterator();
			
			if(it.hasNext()) {
				return render_file(it.next().print(), this.request().route_param(2));
			}
		} catch ( Managed_exception | IOException | IDAPrintException e) {
			throw new RuntimeException(e);
		}
		
		return null;
	}

	@Override
	public Comparison create_document(final Web_request req, final Insurance_type insurance_type) {
		final Function<Web_request, Comparison> apply = request -> {
			try {
				final Comparison comparison = create_comparison(insurance_type);
				final Optional<String> context_obj_id = this.request().query_param("context");
				
			
				// The context document's template output is appended under the new comparison's
				// root, not put in place of it.
				if(context_obj_id.isPresent()) {
					XML_element node = emplace_base_tag(context_obj_id.get());
					if(node != null) {
						comparison.xml_root_element().append_child(node);
					}
				}
				
				this.request().query_param("concepts").ifPresent(c -> comparison.putParameter("concepts", c));
				
				return comparison;
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		};

		return apply.apply(req);
	}

	@Override
	protected Managed_document_id create_document_id(String document_id) {
		try {
			return new Managed_document_id(String.format("/db/ima/Note/%s.xml", document_id));
		} catch (Invalid_document_id_error e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void on_event_stream(String id) {
		// The content type is set before the inherited stream handling runs.
		this.response().content_type_string("text/event-stream");
		super.on_event_stream(id);
	}

	@Override
	protected String base_name() {
		return "comparison";
	}

	@Override
	protected Object on_index(final Web_request request, Web_response response) {
		this.request = request;
		this.response = response;
		
		return on_index();
	}
	
	/**
	 * Renders upload.xsl over an empty html document into the response writer.
	 */
	private Object on_upload(final Web_request request, Web_response response) {
		this.request = request;
		this.response = response;
		
		try {
			Strings.nullToEmpty(this.request().route_param(0));
			XSL_transformer transformer = XSL_transformer.create(new Managed_stylesheet("evvemex/ima/share/comparison/xsl/upload.xsl"));
			XmlDocument input = Xml.createDocument("<html/>");
			transformer.setURIResolver(Managed_xsl_uri_resolver.createDefaultResolver(input));		
			transformer.transform(input.getRootElement(), new StreamResult(this.response().writer()));
			return null;
		} catch (IOException | XSLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected Object on_index() {
		// Route param 0 picks the index: "xml" uses index_xml.xsl, "clear" passes the "token"
		// query param (if any) to clear_token and writes nothing, and any other value, including a
		// missing one, uses index.xsl.
		final String type = Strings.nullToEmpty(this.request().route_param(0));

		

		try {
			
			Managed_stylesheet stylesheet = null;
			
			switch(type) {
			case "xml":
				stylesheet = new Managed_stylesheet("evvemex/ima/share/comparison/xsl/index_xml.xsl");
				break;
			case "clear":
				this.request().query_param("token").ifPresent(this::clear_token);
				return null;
			default:
				stylesheet = new Managed_stylesheet("evvemex/ima/share/comparison/xsl/index.xsl");
			}
			
			XSL_transformer transformer = XSL_transformer.create(stylesheet);
			XmlDocument input = Xml.createDocument("<html/>");
			transformer.setURIResolver(Managed_xsl_uri_resolver.createDefaultResolver(input));
			Map<String,String> param_set = new HashMap<>();
			// Only the first value of each query param is kept; a param with no values maps to "".
			request.query_params().forEach((name, values) -> param_set.put(name, values.isEmpty() ? "" : values.get(0)));
			
			transformer.setParameters(param_set);
			
			if(request.query_param("context").isPresent()) {
				param_set.put("context", request.query_param("context").get());
			}
			
			transformer.transform(input.getRootElement(), new StreamResult(this.response().writer()));
			return null;
		} catch (IOException | XSLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Stores the request and response for on_landing_page.
	 */
	protected Object on_class(final Web_request request, Web_response response) {
		this.request = request;
		this.response = response;
		
		
		return on_landing_page();
		
	}
	
	
	/**
	 * Renders in two passes: dialog.xsl, given route param 0 as "class", builds a DOM, and
	 * comparison_landing_page.xsl then turns that DOM into the HTML written to the response.
	 */
	protected Object on_landing_page() {
		
		
		this.app_advisor().getConfiguration();
		
		try {
			
			XSL_transformer transformer = XSL_transformer.create(new Managed_stylesheet("evvemex/web/comparison/landingpage/dialog.xsl"));
			transformer.setParameter("class", this.request.route_param(0));
			
			
			this.response().content_type_string("text/html; charset=utf-8");
			this.response().encoding("utf-8");
			
			XmlDocument input = Xml.createDocument("<html></html>");
			DOMResult result = new DOMResult();

			transformer.setURIResolver(Managed_xsl_uri_resolver.createDefaultResolver("evvemex/ima/share/comparison/xsl/comparison_landing_page.xsl"));
			transformer.transform(input.getRootElement(), result);
			
			JAXP_node node = new JAXP_node(result.getNode());
			
			Managed_stylesheet stylesheet = new Managed_stylesheet("evvemex/ima/share/comparison/xsl/comparison_landing_page.xsl");
			XSL_transformer transformer2 = XSL_transformer.create(stylesheet);
			
			transformer2.setURIResolver(Managed_xsl_uri_resolver.createDefaultResolver(stylesheet));
			
			transformer2.transform(node, new StreamResult(this.response().writer()));
			
			
			return null;
			
		} catch (IOException | XSLException e) {
			throw new RuntimeException(e);
		}
		
	}

	@Override
	protected Managed_stylesheet render_stylesheet() {
		return new Managed_stylesheet("evvemex/ima/share/comparison/xsl/comparison.xsl");
	}
	
	@Override
	protected void respond_to_request_prices(final int id, final Map<String,Object> params) {
				
		// The rating, comparison and modals properties are removed before emplace_requested_views
		// builds those same three views from params for rendering.
		model_document().removeProperty("rating");
		model_document().removeProperty("comparison");
		model_document().removeProperty("modals");
		
		render(emplace_requested_views(params, "rating", "comparison", "modals"));
	
	}
	
	@Override
	protected void emplace_routes(final Collection<Route_base> routes) {
		routes.add(new Route("GET /*/class").callback(this::on_class));
		routes.add(new Route("GET /").callback(this::on_index));
		routes.add(new Route("GET /upload").callback(this::on_upload));
	}
	
	@Override
	protected void emplace_child_routes(final Collection<Route_base> routes) {
		super.emplace_child_routes(routes);
	}

	final private String dialog_name = "dialog_web";
	
	/**
	 * Checked exception that carries only a message.
	 */
	static class Level_not_found_error extends Exception {

		Level_not_found_error(String message) {
			super(message);
		}
		
	}
	

}
