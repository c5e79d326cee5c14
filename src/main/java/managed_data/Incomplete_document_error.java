package managed_data;

/// Thrown when a document that lacks required values is to be stored or printed.
public class Incomplete_document_error extends Managed_exception
{
	private static final long serialVersionUID = 1L;

	public Incomplete_document_error(Managed_document document)
	{
		super(ErrorCode.INCOMPLETE_DOCUMENT, document);
	}
}
