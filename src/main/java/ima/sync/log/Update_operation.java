package ima.sync.log;

import java.util.Optional;

import managed_data.File_line;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;

public class Update_operation extends Operation {

	public static final String NAME = "update";

	/**
	 * Loads the document to take its current description and references, and throws if that fails.
	 */
	public Update_operation(final Managed_document_id document_id, final File_line context) throws Managed_exception {
		super(document_id, context);
	}

	@Override
	protected Optional<? super Operation> to_insert(final Operation op) {
		try {
			// an insert after an update becomes an update
			return Optional.of(new Update_operation(op.document_id(), op.context()));
		}
		catch (final Exception e) {
			// A failed document load is reported to the caller rather than yielding empty.
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected Optional<? super Operation> to_delete(final Operation op) {
		// An update followed by a delete becomes a delete. It is built from op's fields with no
		// store load.
		return Optional.of(new Delete_operation(op.document_id(), op.description(), op.context(), op.references()));
	}

	@Override
	protected Optional<? super Operation> to_update(final Operation op) {
		try {
			// update twice is the same as updating once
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
