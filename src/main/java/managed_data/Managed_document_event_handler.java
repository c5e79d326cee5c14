package managed_data;

import core.Event_bus;

import java.util.List;

/// Hears of changes of managed documents in a Managed_context: values set or submitted in a
/// document, and documents registered in or unregistered from the context.
public interface Managed_document_event_handler
{
	enum EventType
	{
		/// a value of the document was submitted (e.g. a field left)
		SUBMIT_VALUE,
		/// a value of the document was changed
		VALUE_MODIFIED,
		/// the document was registered in the context
		DOCUMENT_REGISTERED,
		/// the document was unregistered from the context
		DOCUMENT_UNREGISTERED
	}

	/// an event bus without listeners of its own
	Event_bus<Managed_document_event_handler> EMPTY_EVENT_BUS = new Event_bus<Managed_document_event_handler>()
	{
	};

	/// before the change is made
	default void on_document_should_change(Managed_document document, EventType event_type)
	{
	}

	default void on_document_changed(Managed_document document, EventType event_type)
	{
	}

	default void on_documents_changed(List<Managed_document> documents, EventType event_type)
	{
	}
}
