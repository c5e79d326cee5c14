/*
 * Keeps the current broker in the application preferences in step with the persistent store. The
 * constructor registers a store listener and emplaces the broker once; after that, any stored or
 * deleted document whose entity name is "Broker" (case ignored) runs the same emplace step again.
 * Each run gets a broker from Broker.emplace_broker, sets it as current in the preferences, marks
 * them changed and stores them.
 */
package net.evvemex.ima;

import ima.controller.Broker;
import ima.controller.Preferences;

import java.util.Collection;

import managed_data.File_line;
import managed_data.Managed_context;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Persistent_store;
import managed_data.Persistent_store_event_listener;

/**
 * Ensures, that the broker exists within the persistent store, and that the
 * Preferences model is updated with it as current broker.
 */
public class Current_broker_handler {
	
	public Current_broker_handler(Managed_context fixture_context) {
		this.persistent_store = fixture_context.getDefaultPersistentStore();
		// event_handler is a field initializer, so it is set before this constructor body runs and
		// is not null when registered.
		this.persistent_store.register(this.event_handler);
		this.emplace_current_broker();
	}
	
	private final Persistent_store persistent_store;
	private final Event_handler event_handler = new Event_handler();
	
	private class Event_handler implements Persistent_store_event_listener {
		@Override
		public void on_document_stored(final Managed_document_id document_id, 
									   final File_line source, 
									   final boolean force) {
			if ("Broker".equalsIgnoreCase(document_id.entity_name())) {
				Current_broker_handler.this.emplace_current_broker();
			}
		}

		@Override
		public void on_documents_deleted(final Collection<Managed_document_id> document_ids, 
										 final File_line source) {
			// One Broker id in a batch is enough to trigger a single re-emplace for the whole
			// batch.
			if (document_ids.stream().anyMatch(id -> "Broker"
                                        .equalsIgnoreCase(id.entity_name()))) {
				Current_broker_handler.this.emplace_current_broker();
			}
		}
	}
	
	public void emplace_current_broker() {
		try {
			final Preferences prefs = Preferences.app_preferences();
			Broker current = Broker.emplace_broker();
			prefs.current_broker(current);
			
			// The preferences are marked changed before store is called, with a source line naming
			// this method.
			prefs.setChanged();
			File_line source = File_line.file_line("emplace_current_broker");
			prefs.store(source);
		} catch (Managed_exception e_managed) {
			// Store failures are rethrown unchecked, so they reach the constructor or the listener
			// caller.
			throw new RuntimeException(e_managed);
		}
	}

}
