package ima.sync.log;

import fad.collection.Lists;

import java.util.Optional;

import managed_data.File_line;
import managed_data.Managed_document_id;

/**
 * A delete already in the log. Its to_* methods return what it merges into when a later operation
 * arrives for the same document.
 */
public class Delete_operation extends Operation {

	public static final String NAME = "delete";

	public Delete_operation(final Managed_document_id document_id, final String description, final File_line context, final Lists.ImmutableList<Managed_document_id> references) {
		super(document_id, description, context, references);
	}
	
	@Override
	protected Optional<? super Operation> to_insert(final Operation op) {
		try {
			// an insert after a delete becomes an update
			return Optional.of(new Update_operation(op.document_id(), op.context()));
		}
		catch (final Exception e) {
			// The Update_operation constructor loads the document from its store, so a failed load
			// is reported to the caller.
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected Optional<? super Operation> to_delete(final Operation op) {
		// A delete after a delete stays a delete. It copies op's stored fields, so no store load
		// is needed.
		return Optional.of(new Delete_operation(op.document_id(), op.description(), op.context(), op.references()));
	}

	@Override
	protected Optional<? super Operation> to_update(final Operation op) {
		try {
			return Optional.of(new Update_operation(op.document_id(), op.context()));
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
