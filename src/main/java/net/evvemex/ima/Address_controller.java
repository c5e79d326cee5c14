/*
 * Serves city and street lookups over HTTP GET. Each route takes a five-digit code and builds an
 * Address_model of kind city or street, which is loaded synchronously and handed to
 * create_response along with a trailing URL name. Each pair of routes differs only in an extra
 * segment, which the handler uses as a filter pattern.
 */
package net.evvemex.ima;

import fad.web_engine.Route;
import fad.web_engine.Route_base;
import fad.web_engine.Web_engine_base;

import ima.fixtures.model.addresses.Address_model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import galteza.text.Strings;

import wt_kit.Web_request;
import wt_kit.Web_response;

public class Address_controller extends Data_model_controller_base
{
   
    public Address_controller( Web_engine_base web_engine ) {
        super( web_engine );
    }

    @Override
    protected Collection<Route_base> child_routes() {
        // In each pair, the pattern with one more path segment is added first.
        List<Route_base> r = new ArrayList<>();
        // The handlers read route parameters by index in pattern order: the five-digit group is 0,
        // each * segment follows, and the trailing (.*) part comes last as the URL name.
        r.add( new Route( "GET /cities/{[0-9][0-9][0-9][0-9][0-9]}/*(.*)" ).callback( this::on_request_city ) );
        r.add( new Route( "GET /cities/{[0-9][0-9][0-9][0-9][0-9]}(.*)" ).callback( this::on_request_cities ) );

        r.add( new Route( "GET /streets/{[0-9][0-9][0-9][0-9][0-9]}/*/*(.*)" ).callback( this::on_request_street ) );
        r.add( new Route( "GET /streets/{[0-9][0-9][0-9][0-9][0-9]}/*(.*)" ).callback( this::on_request_streets ) );
        return r;
    }


    private Object on_request_city( Web_request request, Web_response response )
    {
        // nullToEmpty turns absent parameters into empty strings before they reach the model.
        String plz = Strings.nullToEmpty( request.route_param(0) );
        String city_pattern = Strings.nullToEmpty( request.route_param( 1 ) );
        String url_name = Strings.nullToEmpty( request.route_param( 2 ) );

        // City lookups pass an empty third argument, whereas street lookups pass the city there.
        Address_model model = new Address_model( "city", plz, "" );
        model.setFilterPattern(city_pattern);
        // Asynchronous loading is switched off before start_loading, so the model is loaded before
        // create_response builds the reply from it.
        model.current_loader().setAsynchronLoadingEnabled(false);
        model.current_loader().start_loading(model);

        return create_response( response, model, url_name );
    }

    private Object on_request_cities( Web_request request, Web_response response )
    {
        String plz = Strings.nullToEmpty( request.route_param(0) );
        String url_name = Strings.nullToEmpty( request.route_param( 1 ) );

        Address_model model = new Address_model( "city", plz, "" );
        model.current_loader().setAsynchronLoadingEnabled(false);
        model.current_loader().start_loading(model);

        return create_response( response, model, url_name );
    }

    private Object on_request_street( Web_request request, Web_response response )
    {
        String plz = Strings.nullToEmpty( request.route_param(0) );
        String city = Strings.nullToEmpty( request.route_param( 1 ) );
        String street_pattern = Strings.nullToEmpty( request.route_param( 2 ) );
        String url_name = Strings.nullToEmpty( request.route_param( 3 ) );

        // Street models are scoped by both code and city; the pattern from the third parameter
        // narrows the streets further.
        Address_model model = new Address_model( "street", plz, city );
        model.setFilterPattern( street_pattern );
        model.current_loader().setAsynchronLoadingEnabled( false );
        model.current_loader().start_loading( model );

        return create_response( response, model, url_name );
    }

    private Object on_request_streets( Web_request request, Web_response response )
    {
        String plz = Strings.nullToEmpty( request.route_param(0) );
        String city = Strings.nullToEmpty( request.route_param( 1 ) );
        String url_name = Strings.nullToEmpty( request.route_param( 2 ) );

        Address_model model = new Address_model( "street", plz, city );
        model.current_loader().setAsynchronLoadingEnabled( false );
        model.current_loader().start_loading( model );

        return create_response( response, model, url_name );
    }

}
