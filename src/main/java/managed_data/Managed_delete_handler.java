package managed_data;

import fad.swingXt.event.Message_event_bus;
import fad.swingXt.event.Progress_event_bus;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Deletes a set of documents from their stores and follows the relations that point at them: each
 * referencing document is deleted too (CASCADE), loses the reference (NULLIFY) or stops the delete
 * (RESTRICT), as its relation says. Ids it has dealt with are remembered, so that a cycle of
 * references ends.
 */
public class Managed_delete_handler
{
	private final Managed_context context;
	private final Set<Managed_document_id> ids;
	private final Set<Managed_document_id> already_removed_ids = new HashSet<>();

	public Managed_delete_handler(Managed_context context, Set<Managed_document_id> ids)
	{
		this.context = context;
		this.ids = new LinkedHashSet<>(ids);
	}

	/// the ids deleted (or being deleted) by this handler
	public Set<Managed_document_id> getAlready_removed_ids()
	{
		return Collections.unmodifiableSet(already_removed_ids);
	}

	/**
	 * Deletes the documents. With force, the references to them are not followed. Returns true if
	 * every document was removed from its store.
	 */
	public boolean delete(boolean force, File_line file_line, Message_event_bus msg_bus, Progress_event_bus pg_bus)
		throws Exception
	{
		boolean all_removed = true;
		pg_bus.start_progress(0, ids.size());
		try
		{
			for ( Managed_document_id id : ids )
			{
				pg_bus.increment_progress();
				if ( already_removed_ids.contains(id) )
					continue;
				already_removed_ids.add(id);
				Persistent_store store = id.persistent_store() != null ? id.persistent_store() : context.getDefaultPersistentStore();
				if ( !force )
				{
					Managed_document document = store.load(id, null, Managed_document.StateType.RICH);
					if ( document != null )
						document.removeReferences(this);
				}
				all_removed &= store.remove_document(id, file_line, true);
			}
		}
		finally
		{
			pg_bus.end_progress();
		}
		return all_removed;
	}
}
