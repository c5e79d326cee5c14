/*
 * Static-file controller for the given web engine that adds no behavior of its own to
 * Static_file_controller.
 */
package net.evvemex.ima;

import fad.web_engine.Web_engine_base;
import fad.web_engine.controller.Static_file_controller;

public class IMA_static_file_controller extends Static_file_controller {

	public IMA_static_file_controller(Web_engine_base web_engine) {
		super(web_engine);
	}

	
}
