/*
 * Maps CRUD-style HTTP routes onto overridable handler hooks. Each two-argument handler first
 * stores the current request and response in shared fields, then calls an overload that takes the
 * route's id, key and value parameters, which subclasses override. The defaults here only return a
 * fixed label string. Because the fields are overwritten on every dispatch, request() and
 * response() reflect the most recent call. Query-string helpers URL-encode parameter maps for
 * building links.
 */
package fad.web_engine.controller;

import fad.web_engine.Route;
import fad.web_engine.Route_base;
import fad.web_engine.Web_engine_base;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import wt_kit.Web_request;
import wt_kit.Web_response;

public class CRUD_controller
		extends Controller_base {

	protected Web_request request;
	protected Web_response response;

	public CRUD_controller(Web_engine_base web_engine_base) {
		super(web_engine_base);
	}

	@Override
	protected Collection<Route_base> child_routes() {
		// Handlers read route parameters by position: id() takes index 0, key() index 1 and
		// value() index 2. The edit and update patterns below must therefore keep their captures
		// in that order.
		List<Route_base> routes = new ArrayList<Route_base>();

		// /new
		routes.add(new Route("GET|POST /new").callback(this::on_new));
		// POST / <classname>
		routes.add(new Route("POST /").callback(this::on_create));
		// GET / <classname>
		routes.add(new Route("GET /").callback(this::on_index));
		// GET / <classname> / <objectname>
		routes.add(new Route("GET /*(.*)").callback(this::on_show));
		routes.add(new Route("DELETE /*").callback(this::on_delete));
		// <id> / <key> / <value> / edit
		routes.add(new Route("GET|PATCH|PUT|POST /*(/*)(/*)/edit").callback(this::on_edit));
		routes.add(new Route("PATCH|PUT|POST /*(/)").callback(this::on_update));
		return routes;
	}

	// -------------------------------------------------------------------------
	// request

	protected Web_request request() {
		return request;
	}

	// -------------------------------------------------------------------------
	// response

	protected Web_response response() {
		return response;
	}

	/**
	 * Records the exchange so request() and response() work inside the no-argument hook; the two
	 * assignments must come before the delegate call.
	 */
	protected Object on_new( // -
			final Web_request request, final Web_response response) {
		this.request = request;
		this.response = response;
		return on_new();
	}

	protected Object on_index_js( // -
			final Web_request request, final Web_response response) {
		this.request = request;
		this.response = response;
		return on_script(id(request));

	}

	protected Object on_index_js_map( // -
			final Web_request request, final Web_response response) {
		this.request = request;
		this.response = response;
		return on_script_source_map(id(request));

	}

	protected Object on_new() {
		return "new";
	}

	protected Object on_index( // -
			final Web_request request, final Web_response response) {
		this.request = request;
		this.response = response;
		return on_index();
	}

	protected Object on_index() {
		return "index";
	}

	protected Object on_create( // -
			final Web_request request, final Web_response response) {
		this.request = request;
		this.response = response;
		return on_create();
	}

	protected Object on_create() {
		return "create";
	}

	protected Object on_show( // -
			final Web_request request, final Web_response response) {
		this.request = request;
		this.response = response;
		return on_show(id(request));
	}

	protected Object on_show(final String id) {
		return "show";
	}

	/**
	 * Builds a query string of all url encoded key=value pairs, joined by '&amp;'.
	 */
	protected String query_string( // -
			@SuppressWarnings("CType") final Map<String, Set<String>> param_map, final String utf8) {

		// Flattens every key's values into encoded key=value strings and joins them with '&'. An
		// empty map, or one whose sets are all empty, yields "". With "UTF-8" and {a=[1, x y]} the
		// result is a=1&a=x+y, following the map's and the sets' iteration order.
		return param_map.entrySet().stream()
				.flatMap(e -> encode_query_params(e.getKey(), e.getValue(), utf8))
				.reduce((k, v) -> k + "&" + v).orElse("");
	}

	protected Stream<String> encode_query_params(final String key, final Collection<String> values, final String utf8) {
		return values.stream().map(v -> encode_query_param(key, v, utf8));
	}

	protected String encode_query_param(final String key, final String value, final String utf8) {
		final String url_encoded_key = url_encode(key, utf8);
		final String url_encoded_value = url_encode(value, utf8);
		return url_encoded_key + "=" + url_encoded_value;
	}

	/**
	 * The second argument is a charset name; an unknown name surfaces as IllegalArgumentException
	 * instead of the checked exception.
	 */
	protected String url_encode(final String key, final String utf8) {
		try {
			return URLEncoder.encode(key, utf8);
		} catch (final UnsupportedEncodingException e) {
			throw new IllegalArgumentException("Cannot url encode " + key, e);
		}
	}

	protected Web_response redirect_to_edit_url(final String key, final String value) {
		return null;
	}

	protected Object on_edit( // -
			@SuppressWarnings("CType") final Web_request request, @SuppressWarnings("CType") final Web_response response) {

		// Only GET renders the edit view; PATCH, PUT and POST to the edit path are handled as
		// updates, and on_update sets the shared fields itself.
		if (request.method() != Web_request.Method.GET) {
			return on_update(request, response);
		}

		this.request = request;
		this.response = response;

		final String key = key(request);
		final String value = value(request);

		// Subclasses load the addressed object here, before on_edit is called with the id, key and
		// value.
		on_request_by_id(request);

		return on_edit(id(request), key, value);
	}

	protected String key(final Web_request request) {
		return request.route_param(1);
	}

	protected String value(final Web_request request) {
		return request.route_param(2);
	}

	protected void on_request_by_id(final Web_request request) {
		// implement in subclasses
	}

	protected String url_fragment() {
		return null;
	}

	protected Object on_edit(final String id, final String key, final String value) {
		return "edit";
	}

	protected Object on_script(final String id) {
		return "script";
	}

	protected Object on_script_source_map(final String id) {
		return "source map";
	}

	protected Object on_delete( // -
			final Web_request request, final Web_response response) {
		this.request = request;
		this.response = response;
		return on_delete(id(request));
	}

	protected Object on_delete(final String id) {
		return "delete";
	}

	protected Object on_update( // -
			@SuppressWarnings("CType") final Web_request request, @SuppressWarnings("CType") final Web_response response) {
		this.request = request;
		this.response = response;

		final String key = key(request);
		final String value = value(request);

		// This is the same hook on_edit calls, so both paths prepare the object the same way
		// before their hook runs.
		on_request_by_id(request);

		return on_update(id(request), key, value);
	}

	protected Object on_update(final String id, final String key, final String value) {
		return "update";
	}

	protected String id(final Web_request request) {
		return request.route_param(0);
	}
}
