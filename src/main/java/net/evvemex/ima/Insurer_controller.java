/*
 * Serves insurer data over a single GET route. The first route parameter filters an insurer model,
 * which is loaded without asynchronous loading during the request. The second parameter picks the
 * response format passed to create_response.
 */
package net.evvemex.ima;

import fad.web_engine.Route;
import fad.web_engine.Route_base;
import fad.web_engine.Web_engine_base;

import ima.fixtures.model.previous_insurer.IMA_insurer_model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import galteza.text.Strings;

import wt_kit.Web_request;
import wt_kit.Web_response;

public class Insurer_controller extends Data_model_controller_base {

	public Insurer_controller(Web_engine_base web_engine) {super(web_engine);}

	@Override protected Collection<Route_base> child_routes() {
		List<Route_base> routes = new ArrayList<>();
		routes.add(new Route("GET /*(.*)").callback(this::on_request_insurer));
		return routes;
	}

	private Object on_request_insurer(Web_request request, Web_response response) {
		// Missing route parameters become empty strings, so the filter and the response type are
		// never null.
		final String filter = Strings.nullToEmpty(request.route_param(0));
		final String response_type = Strings.nullToEmpty(request.route_param(1));

		final IMA_insurer_model model = new IMA_insurer_model(true);
		model.setFilterPattern(filter);
		// With asynchronous loading disabled, the model is loaded before create_response reads it.
		model.current_loader().setAsynchronLoadingEnabled(false);
		model.current_loader().start_loading(model);

		return create_response(response, model, response_type);
	}

}
