/*
 * Serves the economic sectors list, filtered by the first route parameter, as JSON, XML or HTML
 * depending on the second. The model is loaded in the request thread before create_response
 * renders it.
 */
package net.evvemex.ima;

import fad.web_engine.Route;
import fad.web_engine.Route_base;
import fad.web_engine.Web_engine_base;

import ima.fixtures.model.economic_sectors.IMA_economic_sectors_model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import galteza.text.Strings;

import wt_kit.Web_request;
import wt_kit.Web_response;

public class Economic_sectors_controller extends Data_model_controller_base {

	public Economic_sectors_controller(Web_engine_base web_engine) {
		super(web_engine);
	}
	
	@Override
	protected Collection<Route_base> child_routes() {
		List<Route_base> routes = new ArrayList<>();
		routes.add(new Route("GET /*(.*)").callback(this::on_request_economic_sectors));
		return routes;
	}
	private Object on_request_economic_sectors(Web_request request, Web_response response) {
		final String filter_pattern = Strings.nullToEmpty(request.route_param(0));
		// An empty or unknown mode takes create_response's HTML branch.
		final String mode = Strings.nullToEmpty(request.route_param(1));
			
		IMA_economic_sectors_model model = new IMA_economic_sectors_model(true);
		model.setFilterPattern(filter_pattern);	
		// Loading is made synchronous before it starts, so the model holds its records when it is
		// rendered.
		model.current_loader().setAsynchronLoadingEnabled(false);
		model.current_loader().start_loading(model);
		return create_response(response, model, mode);
	}

}
