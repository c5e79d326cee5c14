/*
 * Alert view shown when the local broker does not match the server's. It offers two buttons: merge
 * the data with the server broker named in the exception, or delete all local data and refresh
 * from the server. Both actions close the view's window before they execute, through one shared
 * execution listener.
 */
package ima.sync.ui;

import fad.app.impl.Application;
import fad.app.impl.dialog.Message;
import fad.app.page.Alert_message_view;
import fad.swingXt.action.ActionExecutionListener;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.action.Swing_action_list;

import ima.sync.Broker_sync_exception;
import ima.sync.IMA_sync;

import java.util.Collection;

import javax.swing.Action;

import managed_data.Managed_document_id;

import net.evvemex.ima.IMA_app_advisor;

public class IMA_sync_license_exceeded_view extends Alert_message_view {

	private final Broker_sync_exception broker_sync_exception;
	private final Event_handler event_handler = new Event_handler();

	public IMA_sync_license_exceeded_view(final Broker_sync_exception broker_exception) {
		setMessage(new Message(
				"lokaler Vermittler stimmt nicht mit Server überein\n"
				+ "Der lokale Vermittler stimmt nicht mit dem Server überein. Sie können die Daten zusammenführen oder alle lokalen Daten löschen und vom Server übernehmen."));

		this.broker_sync_exception = broker_exception;
	}

	@Override
	public Collection<Action> actions_for_button_bar() {
		final Collection<Action> actions_for_button_bar;
		// Returns the cached list when the inherited field is already set. This method never
		// assigns that field, so otherwise the list is rebuilt on each call.
		if ((actions_for_button_bar = this.actions_for_button_bar) != null) {
			return actions_for_button_bar;
		}

		// The merge targets the server broker id carried by the exception.
		final Managed_document_id server_broker_id = broker_sync_exception.server_broker_id();
		final IMA_app_advisor advisor = (IMA_app_advisor) Application.app_advisor();
		final IMA_sync ima_sync = advisor.ima_sync();

		final IMA_sync_broker_merge_action merge_action = new IMA_sync_broker_merge_action(server_broker_id);
		final IMA_sync_refresh_from_server_action server_refresh_action = new IMA_sync_refresh_from_server_action(ima_sync);

		merge_action.addActionExecutionListener(event_handler);
		server_refresh_action.addActionExecutionListener(event_handler);

		final Swing_action_list result = new Swing_action_list();
		result.addGlue();
		result.add(merge_action);
		result.addGap();
		result.add(server_refresh_action);

		return result;
	}

	private final class Event_handler implements ActionExecutionListener {

		@Override
		public void preExecution(final Swing_action_base action) {
			// Closing the window first removes the alert before the chosen action starts its own
			// dialog or task.
			getPage().getApplicationWindow().close();
		}

		@Override
		public void postExecution(final Swing_action_base action) {
		}
	}
}
