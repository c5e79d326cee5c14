/*
 * Shows the fund redeployment document and lets its transforms follow calls to
 * Fonds_redeployment.render(). The constructor installs an event handler on the model document and
 * dispose() removes it again. That handler decides from the model's rerender flag whether the UI
 * document is transformed. Before each transform, the depot last sync timestamp from the
 * application memento is added to the parameters.
 */
package ima.controller;

import fad.app.impl.Application;

import ima.history.IMA_ui_history_mgr;

import java.util.Map;

import managed_data.Abstract_document;
import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;

public class Fonds_redeployment_ui extends IMA_ui_document {

	protected static class IMA_fonds_redeployment_transformation_event_handler
			extends IMA_transformation_event_handler_base<Fonds_redeployment_ui> {

		IMA_fonds_redeployment_transformation_event_handler(Fonds_redeployment_ui delegate) {
			super(delegate);
		}

		@Override
		protected boolean transform_ui_document(Abstract_document document) {
			return ((Fonds_redeployment) document.model_document()).rerender;
		}
	}

	private final IMA_fonds_redeployment_transformation_event_handler event_handler =
		new IMA_fonds_redeployment_transformation_event_handler(this);

	public Fonds_redeployment_ui(
			String name, Managed_ui_document parent, Managed_document model_document,
			IMA_ui_history_mgr ima_ui_history_mgr) throws Managed_exception {
		super(name, parent, model_document, ima_ui_history_mgr);
		model_document.install_listener(event_handler);
	}

	@Override
	public boolean on_pre_transform(
			Managed_transformation_chain ptype, Abstract_document doc,
			Map<Object, Object> parameters, boolean structure) {

		// Taken from the lastSync entry of the Depots memento child and put in before the base
		// class adds its own parameters.
		parameters.put(
				"depot_last_sync_timestamp",
				Application
						.getInstance()
						.getMemento()
						.getChild("Depots", true)
						.getString("lastSync"));

		super.on_pre_transform(ptype, doc, parameters, structure);

		// Returns true whatever the base call returned.
		return true;
	}

	@Override
	public void dispose() {
		super.dispose();
		// Removed after the base dispose, so the model document no longer keeps a handler pointing
		// at this disposed UI document.
		this.model_document().remove_listener(event_handler);
	}
}
