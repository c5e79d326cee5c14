package managed_data;

/// Thrown when a document that must be in the store is not there.
public class Unavailable_document_error extends Managed_exception
{
	private static final long serialVersionUID = 1L;

	private final Managed_document_id id;

	public Unavailable_document_error(Managed_document_id id)
	{
		super("document not available: " + id);
		this.id = id;
	}

	public Managed_document_id id()
	{
		return id;
	}
}
