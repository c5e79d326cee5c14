/*
 * Provides an in-process web engine that builds requests from URIs without a network listener. It
 * exposes the managed context taken from the app advisor and the application's global executor.
 */
package net.evvemex.ima;

import fad.app.impl.Application;
import fad.web_engine.Web_engine_base;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import managed_data.Managed_context;

public class Web_engine
    extends Web_engine_base {

  private final Managed_context managed_context;
  private final ExecutorService executor_service = Application.global_execution_service ();

  public Web_engine(IMA_app_advisor ima_app_advisor) {
    this.managed_context = ima_app_advisor.managed_context ();
  }

  @Override
  public void run() {
    
  }

  @Override
  public Optional<URI> address() {
    // Throws on every call, so callers of this engine must not rely on an address.
    throw new RuntimeException ("no address available for embedded web engine");
  }

  @Override
  public String name() {
    return "embedded";
  }

  public Managed_context managed_context() {
    return managed_context;
  }

  public final ExecutorService executor_service() {
    return executor_service;
  }

  /**
   * Each call creates a new request bound to this engine, with no route or query parameters set
   * yet.
   */
  @Override
  public wt_kit.Web_request web_request_for(URI uri, String request_method) {
    return new Web_request(this, uri, request_method);
  }
}
