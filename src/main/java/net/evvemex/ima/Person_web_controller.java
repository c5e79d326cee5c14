/*
 * Exposes the inherited Managed_web_controller behaviour for the Person entity and adds nothing of
 * its own.
 */
package net.evvemex.ima;

import fad.web_engine.Web_engine_base;

public class Person_web_controller extends Managed_web_controller {
	public Person_web_controller(Web_engine_base webEngine) {
		super(webEngine);
	}

	@Override
	protected String entity_name() {
		return "Person";
	}
}
