/*
 * Web controller for calculator documents that creates, shows, updates, prints and shares them,
 * reached under a path whose route params hold the type abbreviation (0), the document id (1) and
 * an output format (2). New documents are built from a per-type configuration and stored under a
 * millisecond-timestamp id, optionally seeded from posted or file-based XML. The route handlers
 * store the incoming request and response in the shared request and response fields before
 * delegating, so the no-argument handlers and helpers read them through request() and response().
 * Updates write query values into the model, re-run the document transform, then either redirect
 * or render.
 */
package net.evvemex.ima;

import fad.app.impl.Application;
import fad.messaging.PlainHttpMessageHandler;
import fad.util.Assert;
import fad.util.io.Files;
import fad.web_engine.Mime_type;
import fad.web_engine.Route;
import fad.web_engine.Route_base;
import fad.web_engine.Route_group;
import fad.web_engine.Web_engine_base;
import fad.xml.dom.XSLException;
import fad.xml.dom.XSL_transformer;

import ima.controller.Calculator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.xml.transform.stream.StreamResult;

import galteza.text.Strings;

import managed_data.Invalid_document_id_error;
import managed_data.Managed_configuration;
import managed_data.Managed_context;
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
import ixrerix.Xml.DocumentType;
import ixrerix.XmlDocument;

public class Calculator_controller extends IMA_CRUD_controller_base<Calculator> {
	
	
	
	public Calculator_controller(final Web_engine_base engine) {
		super(engine);
	}

	@Override
	protected IMA_app_advisor app_advisor() {
		return (IMA_app_advisor)Application.app_advisor();
	}

	@Override
	public Calculator create_document(final Web_request request) {
		// Any failure, checked or not, is rethrown wrapped in a RuntimeException, so callers only
		// ever see unchecked errors from document creation.
		final Function<Web_request, Calculator> apply = req -> {
			try {
				XmlDocument input = null;
				
				// A POST with a non-empty body is parsed as XML and becomes the seed document; an
				// empty body falls through to a blank calculator.
				if(request.method() == Web_request.Method.POST) {
					String dom_string = request.body();
					
					if(!dom_string.isEmpty()) {
						input = Xml.load(dom_string, DocumentType.JAXP_TREE);
					}
				} else {
					//otherwise load the input from the file named by the file parameter
					Optional<String> file_param = this.request().query_param("file");
					
					if(file_param.isPresent()) {
						final File f = new File(file_param.get());
					
						// The named file is loaded only when it exists and Files.is_sub_directory
						// accepts it against new File(""); otherwise input stays null and a blank
						// calculator is created.
						if(Files.is_sub_directory(new File(""), f) && f.exists()) {
							input = Xml.load( f, DocumentType.JAXP_TREE);
						}
					}
					
				}
				
				final String type_abbrev = this.type_id_abbrev(request);
				return (input != null) ? create_calculator(input , type_abbrev): create_calculator(type_abbrev);
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		};
		
		return apply.apply(request);
	}
	
	/**
	 * Builds a blank calculator: for type "abc" the configuration is
	 * "vbote/rechner/abc/1.1/config.xml", and a time of 1700000000000 gives the document path
	 * "/db/ima/Note/1700000000000.xml".
	 */
	protected Calculator create_calculator(final String type_abbrev) {
		final String config_path = String.format("vbote/rechner/%s/1.1/config.xml", type_abbrev);
		Managed_configuration configuration = Managed_configuration.config_by_path(config_path);
		final long time = System.currentTimeMillis();
		final String xml_path = String.format("/db/ima/Note/%s.xml", time);
		
		try {
			final Managed_document_id absolute_document_id = new Managed_document_id(xml_path);
			final Calculator calculator = (Calculator) configuration.create(absolute_document_id);
			// The document is switched to the RICH state before assign() is called on it.
			calculator.turn_into(Managed_document.StateType.RICH);
			
			calculator.assign();
			return calculator;
		} catch (Managed_exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Builds a calculator whose content is the given XML, using the same configuration and
	 * timestamp path scheme as the blank overload.
	 */
	protected Calculator create_calculator(final XML_element xml_config, final String type_abbrev) {
		final String config_path = String.format("vbote/rechner/%s/1.1/config.xml", type_abbrev);
		Managed_configuration configuration = Managed_configuration.config_by_path(config_path);
		final long time = System.currentTimeMillis();
		final String xml_path = String.format("/db/ima/Note/%s.xml", time);
		
		try {
			final Managed_document_id absolute_document_id = new Managed_document_id(xml_path);
			// The incoming root gets the new document's absolute id as its id attribute, so the
			// XML installed as root below carries the id the document was created with.
			xml_config.attr_val("id",absolute_document_id.absolute_id());

			final Calculator calculator = (Calculator) configuration.create(absolute_document_id);

			// Defaults are reset to an empty map, the given XML replaces the root, and the
			// document is marked changed before assign().
			calculator.put_default_parameters(new HashMap<>());
			calculator.xml_root_element(xml_config);
			calculator.setChanged();
			calculator.assign();
			return calculator;
		} catch (Managed_exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected Object on_index(final Web_request request, Web_response response) {
		// Stores the request and response so on_index() can write to response().
		this.request = request;
		this.response = response;
		
		return on_index();
	}


	@Override
	protected Managed_stylesheet render_stylesheet() {
		return new Managed_stylesheet("evvemex/ima/share/calculator/xsl/calculator.xsl");
	}

	/**
	 * Renders index.xsl over an empty html document straight into the response writer; returning
	 * null means the output has already been written.
	 */
	@Override
	protected Object on_index() {
		try {
			XSL_transformer transformer = XSL_transformer.create(new Managed_stylesheet("evvemex/ima/share/calculator/xsl/index.xsl"));
			XmlDocument input = Xml.createDocument("<html/>");
			transformer.setURIResolver(Managed_xsl_uri_resolver.createDefaultResolver(input));		
			transformer.transform(input.getRootElement(), new StreamResult(this.response().writer()));
			return null;
		} catch (IOException | XSLException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	protected Object on_show(final String id) {
		// The format segment (route param 2) picks the output; a missing segment becomes "" and is
		// treated like "html".
		final String type= Strings.nullToEmpty(this.request().route_param(2));
	
		Managed_ui_document doc = ui_document(id);
		this.response().encoding("utf-8");
		
		switch (type) {
		case "html": 
		case "":
			this.response().content_type_string(Mime_type.mime_type_for_file_extension("html").get());
			render(doc);
			return null;
		case "xml": 
			this.response().content_type_string(Mime_type.mime_type_for_file_extension("xml").get());
			doc.transform();
			// For "xml" the document is transformed first, and its model XML string is returned as
			// the response body. Any other format returns null with only the encoding set.
			return doc.model_document().toXml(true);
			
		}
		
		return null;
	}
	
	@Override
	protected Object on_print(String id) {
		try {
			// Only the first printing whose id is "berechnung" is printed; the result is rendered
			// in the format named by route param 2, and null is returned when no such printing
			// exists.
			Iterator<Printing> it = ui_document(id).model_document().printing_by_filter(n->"berechnung".equals(n.getId())).iterator();
			
			if(it.hasNext()) {
				return render_file(it.next().print(), this.request().route_param(2));
			}
		} catch ( Managed_exception | IOException | IDAPrintException e) {
			throw new RuntimeException(e);
		}
		
		return null;
	}
	
	@Override
	protected Managed_document_id create_document_id(String document_id) {
	try {
		// Maps a bare id such as "123" to "/db/ima/Note/123.xml", the same location
		// create_calculator writes to.
		return new Managed_document_id(String.format("/db/ima/Note/%s.xml", document_id));
	} catch (Invalid_document_id_error e) {
		throw new RuntimeException(e);
	}
	}

	@Override
	protected Collection<Route_base> child_routes() {
		Collection<Route_base> out = new ArrayList<>();
		Collection<Route_base> child_routes = super.child_routes();
		
		// Every inherited child route plus the share route goes into a "*" group whose callback
		// hands back that collection, so the routes are matched below any first path segment (the
		// type abbreviation); "GET /" is served by on_index.
		Route_group child_group = new Route_group("*");
		emplace_child_routes(child_routes);
		child_group.callback((request, response) -> ()-> child_routes);
		
		
		out.add(new Route("GET /").callback(this::on_index));
		out.add(child_group);
		
		return out;
	}
	
	/**
	 * Appends to the collection it is given; child_routes passes the one it received from the
	 * superclass.
	 */
	protected void emplace_child_routes(Collection<Route_base> children) {
		children.add(new Route("GET /*/share").callback(this::on_share));
	}

	@Override
	protected String base_path(Managed_ui_document managed_ui) {
		final Managed_document_id id = managed_ui.model_document().id();
		
		return String.format("/%s/%s/%s",base_name(), type_id_abbrev(this.request()),id.document_id());
	}

	@Override
	protected String id(final Web_request request) {
		// With two or more route params the id is the second one, since the first holds the type
		// abbreviation; otherwise the inherited lookup decides.
		if(request.route_params().size() > 1) {
			return request.route_param(1);
		}
		
		return super.id(request);
	}

	@Override
	protected String base_name() {
		return "calculator";
	}
	
	@Override
	protected String type_id_abbrev(final Web_request request) {
		return request.route_param(0);
	}
	
	@Override
	protected Object on_update(String id, String context_id, String context_class) {
		Managed_ui_document doc = ui_document(id);
		
		final Map<String,Object> params = new HashMap<>();
		
		// Each query param that has a value is copied; "value", "path" and "type" are then
		// dropped, so what is left is either model paths or transform parameters.
		for(String key : this.request().query_param_keys()) {
			final Optional<String> value = this.request().query_param(key);
			
			if(value.isPresent()) {
				params.put(key, value.get());
			}
		}
		
		Optional<String> value = this.request().query_param("value");
		Optional<String> path = this.request().query_param("path");
		this.request().query_param("type");

		params.remove("value");
		params.remove("path");
		params.remove("type");

		// A path/value pair sets one model value; without both, the submitted form values are
		// applied through submit_values.
		if(path.isPresent() && value.isPresent()) {
			doc.set_model_value(path.get(), value.get());
		} else {
			super.submit_values(doc);
		}
		
		// Remaining keys that start with "/" are taken as model paths, so "?/root/a=5&mode=x" sets
		// /root/a to "5" while "mode" stays in params for the transform.
		final Object[] paths = params.keySet().stream().filter(key-> key.startsWith("/")).toArray();
		
		for(Object path_key : paths) {
			doc.set_model_value(path_key.toString(), params.get(path_key).toString());
		}
		
		
		
		// The first argument is true only when at least one parameter is left over after the
		// removals.
		doc.transform((params.isEmpty() == false), params);
		
		
		
		
		// A plain GET that is not an XHR is answered with a redirect to the edit URL built from
		// url_fragment; if no redirect response comes back, null is returned without rendering.
		// XHR and POST requests get the rendered document.
		if(!this.request.is_xhr() && this.request.method() != Web_request.Method.POST) {
			final String domain = "";
			final String path_url =  url_fragment(doc);
			this.response = redirect_to_edit_url(domain,path_url);
			
			if(this.response != null) {
				return this.response;
			}
		} else {
			render(doc);
		}
		
		
		return null;
	}
	
	private final Object on_share(final Web_request req, final Web_response response) {
		this.request = req;
		this.response = response;
		// Loads the document with the "share" dialog and reads its "share_url" default parameter;
		// without it the page is rendered with only the standard XSL params.
		final Managed_ui_document doc = ui_document(id(request()), "share");
		final Object value = doc.default_parameters().get("share_url");
		
		
		final Map<String,Object> params = new HashMap<>();
		params.putAll(xsl_params(doc));
		
		if(value != null) {
			// The reduced model XML is sent as a form-urlencoded message to share_url, and the
			// reply is parsed as XML and passed to the stylesheet as "result_dom".
			PlainHttpMessageHandler handler = new PlainHttpMessageHandler();
			handler.setContentType("application/x-www-form-urlencoded");
			handler.setDestinationURL(value.toString());
			
			try {
				final Managed_document reduced = Managed_context.reduce(doc.model_document());
				final String result = handler.message(reduced.toXml());
				this.response.content_type_string("text/html; charset=utf-8");
				this.response.encoding("utf-8");
				this.response.status_code(200);
				params.put("result_dom", Xml.createDocument(result).getRootElement());
		
			} catch (Exception e) {
				// Any failure in sending or parsing is handed to Assert.debug, and the page still
				// renders, just without "result_dom".
				Assert.debug(e);
			}
		}
		
		doc.transform(true, params);
		render(doc);
		return null;
	}
}
