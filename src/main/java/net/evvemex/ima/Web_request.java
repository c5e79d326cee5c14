/*
 * Represents one request to the embedded engine, held entirely in memory. The URI and method come
 * from the constructor, route parameters are set later through route_params, and query parameters
 * accumulate through put_query_param or query_param. Headers and body are not carried, and only
 * GET and POST are recognised.
 */
package net.evvemex.ima;

import fad.web_engine.Web_request_base;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import galteza.text.CharsMatcher;

import wt_kit.Web_session;
import wt_kit.Web_session_default;

public class Web_request
    extends Web_request_base
    implements wt_kit.Web_request {

  private final URI uri;
  private String method;
  private final List<String> route_params = new ArrayList<> ();
  private final Web_engine web_engine;
  /**
   * Each name maps to a HashSet, so repeated values collapse into one and their order is not kept.
   */
  private final Map<String, Set<String>> query_params = new HashMap<> ();

  public Web_request(Web_engine web_engine, URI uri, String method) {
    this.uri = uri;
    this.web_engine = web_engine;
    this.method = method;
  }

  @Override
  public CharSequence uri() {
    return uri.toString ();
  }

  /**
   * An opaque URI such as ima:brands/json has the scheme-specific part brands/json and yields
   * /brands/json; any run of leading slashes is cut to one.
   */
  @Override
  public String path() {
    if (("http".equals (uri.getScheme ()) || "https".equals (uri.getScheme ())) && uri.getHost () != null) {
      return uri.getPath ();
    } else {
      String path = uri.getSchemeSpecificPart ();
      return "/".concat (CharsMatcher.everyCharOf ("/").trim_leading_from (path).toString ());
    }
  }

  @Override
  public List<String> route_params() {
    return route_params;
  }

  /**
   * Replaces earlier parameters rather than appending to them, and returns this request for
   * chaining.
   */
  @Override
  public Web_request route_params(Collection<String> route_params) {
    this.route_params.clear ();
    for (var route_param : route_params) {
      this.route_params.add (route_param);
    }
    return this;
  }

  /**
   * Throws IndexOutOfBoundsException when index is not below the number of stored parameters.
   */
  @Override
  public String route_param(int index) {
    return route_params ().get (index);
  }

  @Override
  protected Web_session create_session() {
    return new Web_session_default ();
  }

  @Override
  public void put_query_param(String name, String value) {
    query_params.computeIfAbsent (name, (k) -> new HashSet<String> ())
        .add (value);
  }

  /**
   * Returns a copy, so later additions do not show through; an unknown name gives an empty list.
   */
  @Override
  public List<String> query_params(String name) {
    var value = query_params.get (name);

    if (value == null || value.isEmpty ()) {
      return Collections.emptyList ();
    } else {
      return List.copyOf (value);
    }
  }

  @Override
  public Map<String, List<String>> query_params() {
    Map<String, List<String>> query_params = new HashMap<> ();

    for (var entry : this.query_params.entrySet()) {
      query_params.put(entry.getKey(), List.copyOf(entry.getValue()));
    }

    return Collections.unmodifiableMap(query_params);
  }

  /**
   * Unlike the other accessors, this returns the live key set of the map, not a copy.
   */
  @Override
  public Set<String> query_param_keys() {
    return this.query_params.keySet();
  }

  /**
   * With several values the loop keeps the last one the HashSet yields, so insertion order does
   * not decide which value is returned.
   */
  @Override
  public Optional<String> query_param(String name) {
    var value = query_params.get (name);
    String query_param = null;

    if (value != null && !value.isEmpty()) {
      for (var v : value) {
        query_param = v;
      }
    }
    return Optional.ofNullable(query_param);
  }

  /**
   * Same effect as put_query_param: putIfAbsent installs the new set only when the name is absent,
   * and the value goes into whichever set is then mapped.
   */
  public void query_param(String name, String value) {
    Set<String> new_values = new HashSet<> ();
    Set<String> existing_values = query_params.putIfAbsent (name, new_values);
    (existing_values != null ? existing_values : new_values)
        .add(value);
  }

  @Override
  public Set<String> header_keys() {
    return new HashSet<> ();
  }

  @Override
  public Optional<String> header_value(String name) {
    return Optional.empty ();
  }

  @Override
  public Method method() {
    // The comparison ignores case, so get maps to GET; any other method, such as PUT, throws.
    switch (this.method.toUpperCase ()) {
      case "GET": return Method.GET;
      case "POST": return Method.POST;
      default:
        throw new IllegalArgumentException ("Method not supported: ".concat (method));
    }
  }

  @Override
  public boolean is_xhr() {
    return false;
  }

  @Override
  public String body() {
    throw new UnsupportedOperationException ("not implemented yet");
  }

  Web_engine web_engine() {
    return this.web_engine;
  }

}
