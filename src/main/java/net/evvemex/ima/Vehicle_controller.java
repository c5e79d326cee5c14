/*
 * Serves read-only vehicle fixture data over GET routes: brands, series, fuel types, categories
 * and performances. child_routes registers one Route per path pattern, each bound to a handler.
 * Each handler reads positional route parameters, picks a model from the vehicle fixture classes
 * and passes it, with a format string, to create_response from the base class. Missing parameters
 * become empty strings, and an empty filter selects the broader model query.
 */
package net.evvemex.ima;

import fad.swingXt.binding.data.Data_model_base;
import fad.web_engine.Route;
import fad.web_engine.Route_base;
import fad.web_engine.Web_engine_base;

import ima.fixtures.model.vehicles.Vehicle_brand_model;
import ima.fixtures.model.vehicles.Vehicle_category_model;
import ima.fixtures.model.vehicles.Vehicle_fuel_type_model;
import ima.fixtures.model.vehicles.Vehicle_performance_model;
import ima.fixtures.model.vehicles.Vehicle_series_model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import galteza.text.Strings;

public class Vehicle_controller
	extends Data_model_controller_base
{

	/**
	 * The engine is only handed to the base class; this controller keeps no state of its own.
	 */
	public Vehicle_controller (Web_engine_base web_engine_base) {
		super (web_engine_base);
	}

	/**
	 * Routes go into a fresh list on every call, in the order shown; Route decides how a path is
	 * matched against a pattern and split into route parameters.
	 */
	@Override protected Collection<Route_base> child_routes () {
		List<Route_base> child_routes = new ArrayList<> ();
		child_routes.add (new Route ("GET /brands/*(.*)")
				.callback (this::on_request_brand));
		child_routes.add (new Route ("GET /brands(.*)")
				.callback (this::on_request_brands));
		child_routes.add (new Route ("GET /series/*(/*)(.*)")
				.callback (this::on_request_series));
		child_routes.add (new Route ("GET /series(.*)")
				.callback (this::on_request_all_series));
		child_routes.add (new Route ("GET /fuel_types(.*)")
				.callback (this::on_request_all_fuel_types));
		child_routes.add (new Route ("GET /fuel_types/*(/*)(/*)(.*)")
				.callback (this::on_request_fuel_types));
		child_routes.add (new Route ("GET /categories(.*)")
				.callback (this::on_request_all_categories));
		child_routes.add (new Route ("GET /categories/*(/*)(/*)(/*)(.*)")
				.callback (this::on_request_categories));
		child_routes.add (new Route ("GET /performances(.*)")
				.callback (this::on_request_performances));
		return child_routes;
	}
	/**
	 * Performances are not filtered; route parameter 0 is passed on as the format.
	 */
	private Object on_request_performances (wt_kit.Web_request request, wt_kit.Web_response response) {
		return create_response (response, Vehicle_performance_model.performances (), Strings.nullToEmpty (request.route_param (0)));
	}

	/**
	 * service request for all brands in the requested format
	 *
	 * @param request  a {@link wt_kit.Web_request} object.
	 * @param response a {@link wt_kit.Web_response} object.
	 *
	 * @return the response object.
	 */
	private Object on_request_brands (wt_kit.Web_request request, wt_kit.Web_response response) {
		return create_response (response, Vehicle_brand_model.brands (), Strings.nullToEmpty (request.route_param (0)));
	}

	/**
	 * Parameters 0 to 3 are brand, series, category and format; without a category, fuel types are
	 * looked up by brand and series alone, otherwise by all three.
	 */
	private Object on_request_fuel_types (wt_kit.Web_request request, wt_kit.Web_response response) {

		String          brand       = Strings.nullToEmpty (request.route_param (0));
		String          series   = Strings.nullToEmpty (request.route_param (1));
		String          category = Strings.nullToEmpty (request.route_param (2));
		String          format   = Strings.nullToEmpty (request.route_param (3));

		Data_model_base data_model = category.isEmpty()
				? Vehicle_fuel_type_model.fuel_types (brand, series)
				: Vehicle_fuel_type_model.fuel_types_by (brand, series, category);

		return create_response (response, data_model, format);
	}

	/**
	 * Parameters 0 to 4 are brand, series, fuel type, performance and format; an empty performance
	 * falls back to the category query with three filters.
	 */
	private Object on_request_categories (wt_kit.Web_request request, wt_kit.Web_response response) {

		String brand         = Strings.nullToEmpty (request.route_param (0));
		String series        = Strings.nullToEmpty (request.route_param (1));
		String fuel_type     = Strings.nullToEmpty (request.route_param (2));
		String performance   = Strings.nullToEmpty (request.route_param (3));
		String format        = Strings.nullToEmpty (request.route_param (4));

		Data_model_base data_model = performance.isEmpty ()
				? Vehicle_category_model.vehicle_categories (brand, series, fuel_type)
				: Vehicle_category_model.vehicle_categories_by (brand, series, fuel_type, performance);

		return create_response (response, data_model, format);
	}

	/**
	 * Unlike the filtered handler, this passes null rather than empty strings for brand and
	 * series.
	 */
	private Object on_request_all_fuel_types (wt_kit.Web_request request, wt_kit.Web_response response) {
		String  format   = Strings.nullToEmpty (request.route_param (0));

		return this.create_response (response, Vehicle_fuel_type_model.fuel_types (null, null), format);
	}

	/**
	 * Passes null for all three category filters; only the format comes from the path.
	 */
	private Object on_request_all_categories (wt_kit.Web_request request, wt_kit.Web_response response) {
		String  format   = Strings.nullToEmpty (request.route_param (0));

		return this.create_response (response, Vehicle_category_model.vehicle_categories (null, null, null), format);
	}

	/**
	 * Parameters 0 to 2 are brand, series and format; a non-empty series selects brands_by(brand,
	 * series), while an empty one lists series(brand).
	 */
	private Object  on_request_series (wt_kit.Web_request request, wt_kit.Web_response response) {

		String brand     = Strings.nullToEmpty (request.route_param (0));
		String series    = Strings.nullToEmpty (request.route_param (1));
		String format    = Strings.nullToEmpty (request.route_param (2));

		Data_model_base data_model = !series.isEmpty ()
				? Vehicle_series_model.brands_by (brand, series)
				: Vehicle_series_model.series (brand);

		return create_response (response, data_model, format);
	}

	/**
	 * Lists every series by passing null as the brand.
	 */
	private Object on_request_all_series (wt_kit.Web_request request, wt_kit.Web_response response) {
		String format = Strings.nullToEmpty (request.route_param (0));
		return this.create_response (response, Vehicle_series_model.series (null), format);
	}

	/**
	 * Parameter 0 is the brand and parameter 1 the format.
	 */
	private Object on_request_brand (wt_kit.Web_request request, wt_kit.Web_response response) {

		String brand     = Strings.nullToEmpty (request.route_param (0));
		String format    = Strings.nullToEmpty (request.route_param (1));

		return create_response (response, Vehicle_brand_model.brands_by (brand), format);
	}

}
