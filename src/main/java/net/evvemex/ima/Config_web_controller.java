/*
 * Managed web controller for the entity named "Config"; everything else is inherited from its base
 * class.
 */
package net.evvemex.ima;

import fad.web_engine.Web_engine_base;

public class Config_web_controller extends Managed_web_controller {

	public Config_web_controller(Web_engine_base engine) {
		super(engine);
	}

	@Override
	protected String entity_name() {
		return "Config";
	}

}
