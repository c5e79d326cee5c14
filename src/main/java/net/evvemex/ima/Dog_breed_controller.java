/*
 * Serves the dog breed list as JSON, XML or HTML. The route's first parameter filters the model
 * and the second picks the output mode.
 */
package net.evvemex.ima;

import fad.web_engine.Route;
import fad.web_engine.Route_base;
import fad.web_engine.Web_engine_base;

import ima.fixtures.model.dog_breed.Dog_breeds_model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import galteza.text.Strings;

import wt_kit.Web_request;
import wt_kit.Web_response;

public class Dog_breed_controller extends Data_model_controller_base {
	
	public Dog_breed_controller(Web_engine_base web_engine) {
		super(web_engine);
	}
	
	@Override
	protected Collection<Route_base> child_routes() {
		List<Route_base> routes = new ArrayList<>();
		routes.add(new Route("GET /*(.*)").callback(this::on_request_dogs));
		return routes;
	}
	private Object on_request_dogs(Web_request request, Web_response response) {
		// nullToEmpty turns missing route parts into "", and an empty mode gives HTML.
		final String filter_pattern = Strings.nullToEmpty(request.route_param(0));
		final String mode = Strings.nullToEmpty(request.route_param(1));
				
		Dog_breeds_model model = new Dog_breeds_model(true);
		model.setFilterPattern(filter_pattern);
		// Asynchronous loading is turned off before start_loading, since create_response reads the
		// records right after.
		model.current_loader().setAsynchronLoadingEnabled(false);
		model.current_loader().start_loading(model);
		return create_response(response, model, mode);
	}
	
}
