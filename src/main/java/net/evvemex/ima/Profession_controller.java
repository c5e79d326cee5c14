package net.evvemex.ima;

import fad.web_engine.Route;
import fad.web_engine.Route_base;
import fad.web_engine.Web_engine_base;

import ima.fixtures.model.profession.Professions_model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import galteza.text.Strings;
import wt_kit.Web_request;
import wt_kit.Web_response;

public class Profession_controller extends Data_model_controller_base {

	public Profession_controller(Web_engine_base webEngine) {
		super(webEngine);
	}

	@Override
	protected Collection<Route_base> child_routes() {
		List<Route_base> routes = new ArrayList<>();

		// The three captures become route params 0, 1 and 2: profession type, filter pattern and
		// format suffix.
		routes.add(new Route("GET /*/*(.*)").callback(this::on_request_profession));

		return routes;
	}

	/**
	 * Request a list of suggestions matching the request uri.
	 * <p>
	 * The request uri must look like this <code>/profession/{profession_type}/{search_pattern}(.html|.json)</code>
	 * <p>
	 * The first argument <code>profession_type</code> defines the category of professions to choose from.
	 * The second one (optional) <code>filter_pattern</code> is the pattern the result list is filtered by.
	 * And finally the third param <code>(.html|.json)</code> let's chose between an xml or json represtation of the result.
	 */
	private Object on_request_profession(Web_request request, Web_response response) {
		// Missing params become empty strings, so an absent filter or format reaches the model and
		// create_response as "".
		String profession_type = Strings.nullToEmpty(request.route_param(0));
		String filter_pattern = Strings.nullToEmpty(request.route_param(1));
		String format = Strings.nullToEmpty(request.route_param(2));
		Professions_model model = new Professions_model(profession_type, true);
		model.setFilterPattern(filter_pattern);
		// Async loading is switched off so that start_loading fills the model before
		// create_response reads it.
		model.current_loader().setAsynchronLoadingEnabled(false);
		model.current_loader().start_loading(model);
		return create_response(response, model, format);
	}
}
