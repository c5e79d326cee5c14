/*
 * Insert operation for the sync log. When merged with a later operation, an insert absorbs a later
 * insert or update into a fresh insert, and it cancels out with a later delete. Its constructor
 * loads the document to fill in the description and references.
 */
package ima.sync.log;

import java.util.Optional;

import managed_data.File_line;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;

public class Insert_operation extends Operation {

	public static final String NAME = "insert";


	public Insert_operation(final Managed_document_id document_id, final File_line context) throws Managed_exception {
		super(document_id, context);
	}

	@Override
	protected Optional<? super Operation> to_insert(final Operation op) {
		try {
			return Optional.of(new Insert_operation(op.document_id(), op.context()));
		}
		catch (final Exception e) {
			// A failed document load is reported to the caller rather than yielding empty.
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected Optional<? super Operation> to_delete(final Operation op) {
		// Returning empty means that an insert followed by a delete leaves nothing in the log for
		// that document.
		return Optional.empty();
	}

	@Override
	protected Optional<? super Operation> to_update(final Operation op) {
		try {
			// an update after an insert stays an insert
			return Optional.of(new Insert_operation(op.document_id(), op.context()));
		}
		catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String getName() {
		return NAME;
	}
}
