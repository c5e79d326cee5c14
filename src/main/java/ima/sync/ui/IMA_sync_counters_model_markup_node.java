/*
 * Markup node that builds a sync counters model on demand. Each call to instantiate fetches the
 * IMA sync from the application advisor, wraps it in a new sync source, and returns a new model.
 */
package ima.sync.ui;

import fad.app.impl.Application;
import fad.markup.Mapper;
import fad.markup.Node_base;
import fad.markup.Processor;

import ima.sync.IMA_sync;
import ima.sync.IMA_sync_counters_model;
import ima.sync.IMA_sync_source;

import managed_data.Managed_context;

import net.evvemex.ima.IMA_app_advisor;

import ixrerix.XML_element;

public class IMA_sync_counters_model_markup_node extends Node_base {


	public IMA_sync_counters_model_markup_node(XML_element element, Mapper mapper, Processor processor) {
		super(element, mapper, processor);
	}

	@Override
	public Object instantiate() {
		Managed_context.getDefaultContext();
		IMA_sync ima_sync = ((IMA_app_advisor)Application.app_advisor()).ima_sync();
		IMA_sync_source sync_source = new IMA_sync_source(ima_sync);
		return new IMA_sync_counters_model(sync_source);
	}

	/**
	 * No setup is needed here because all the work is done in instantiate.
	 */
	@Override
	public void init() {
	}
}
