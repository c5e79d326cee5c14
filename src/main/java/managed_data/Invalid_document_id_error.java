package managed_data;

/// Thrown when a text cannot be read as a Managed_document_id, or an id does not name a valid
/// document.
public class Invalid_document_id_error extends IllegalArgumentException
{
	private static final long serialVersionUID = 1L;

	public Invalid_document_id_error(String id)
	{
		super("invalid document id: " + id);
	}

	public Invalid_document_id_error(Managed_document_id id)
	{
		this(String.valueOf(id));
	}
}
