/*
 * Serves geolocation completion lists for towns and streets, both keyed by a zipcode route
 * parameter. Each handler builds a geoscoring model of the matching kind, loads it synchronously
 * and hands it to create_response for JSON, XML or HTML output.
 */
package net.evvemex.ima;

import fad.web_engine.Route;
import fad.web_engine.Route_base;
import fad.web_engine.Web_engine_base;

import ima.fixtures.model.geoscoring.IMA_geoscoring_model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import galteza.text.Strings;

import wt_kit.Web_request;
import wt_kit.Web_response;

/**
 * Provides data models for completing geolocation entities.
 */
public class Geoscoring_controller extends Data_model_controller_base {
	
	public Geoscoring_controller(Web_engine_base web_engine) {
		super(web_engine);
	}
	
	@Override
	protected Collection<Route_base> child_routes() {
		List<Route_base> routes = new ArrayList<>();
		// The city route carries the zipcode and one trailing parameter; the street route adds
		// town and filter segments before its trailing parameter.
		routes.add(new Route("GET /city/{[0-9][0-9]([0-9])([0-9])([0-9])}(.*)").callback(this::on_request_geoscoring_town));
		routes.add(new Route("GET /street/{[0-9][0-9]([0-9])([0-9])([0-9])}/*/*(.*)").callback(this::on_request_geoscoring_street));
		return routes;
	}
	protected Object on_request_geoscoring_street(Web_request request, Web_response response) {
		// The street route's parameters are used in order: zipcode, town, filter pattern, then
		// output mode.
		final String zipcode = Strings.nullToEmpty(request.route_param(0));
		final String town = Strings.nullToEmpty(request.route_param(1));
		final String filter_pattern = Strings.nullToEmpty(request.route_param(2));
		final String mode = Strings.nullToEmpty(request.route_param(3));
		
		// The street model needs both zipcode and town; the filter is applied before loading.
		IMA_geoscoring_model model = new IMA_geoscoring_model("street", zipcode, town);
		model.setFilterPattern(filter_pattern);
		model.current_loader().setAsynchronLoadingEnabled(false);
		model.current_loader().start_loading(model);
		return create_response(response, model, mode);
	}
	
	protected Object on_request_geoscoring_town(Web_request request, Web_response response) {
		final String zipcode = Strings.nullToEmpty(request.route_param(0));
		final String filter_pattern = Strings.nullToEmpty(request.route_param(1));
		
		// The town model gets an empty town string and no filter pattern.
		IMA_geoscoring_model model = new IMA_geoscoring_model("town", zipcode, "");
		model.current_loader().setAsynchronLoadingEnabled(false);
		model.current_loader().start_loading(model);
		// The trailing route parameter is passed as the mode, so it selects JSON, XML or HTML, and
		// anything else gives HTML.
		return create_response(response, model, filter_pattern);
	}
	
}
