/*
 * Base for controllers that each supply a collection of routes and keep the engine they were built
 * for. get() lets a controller act as a Supplier by returning whatever child_routes() builds.
 * Subclasses reach the engine through engine() and the current application advisor through
 * app_advisor().
 */
package fad.web_engine.controller;

import fad.app.impl.Application;
import fad.app.impl.Application_advisor;
import fad.web_engine.Route_base;
import fad.web_engine.Web_engine_base;

import java.util.Collection;
import java.util.function.Supplier;

@SuppressWarnings("JavadocReference")
public abstract class Controller_base
		implements Supplier<Collection<Route_base>> {

	// -------------------------------------------------------------------------
	// * Fields

	private final Web_engine_base engine;

	// -------------------------------------------------------------------------
	// internals

	protected Controller_base(final Web_engine_base engine) {
		super();
		this.engine = engine;
	}

	@Override
	public Collection<Route_base> get() {
		return child_routes();
	}

	// -------------------------------------------------------------------------
	// protected API

	protected Web_engine_base engine() {
		return engine;
	}

	/** return the routes for this controller. */
	protected abstract Collection<Route_base> child_routes();

	/**
	 * Convenience method to obtain the current application advisor
	 */
	protected Application_advisor app_advisor() {
		// Looked up through a static call on each use, not stored in this controller.
		return Application.app_advisor();
	}

}
