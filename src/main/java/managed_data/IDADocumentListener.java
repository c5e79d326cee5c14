package managed_data;

/// Hears of a document being stored or deleted (e.g. by a relation view).
public interface IDADocumentListener
{
	default void onPreStore(Managed_document document)
	{
	}

	default void onPostStore(Managed_document document)
	{
	}

	default void onPreDelete(Managed_document document)
	{
	}

	default void onPostDelete(Managed_document document)
	{
	}
}
