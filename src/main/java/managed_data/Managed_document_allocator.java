package managed_data;

/// A SAX initializer that makes the target document itself: a new document of the configuration
/// that the root element names (or the id's configuration).
public class Managed_document_allocator<E extends Managed_document> extends Managed_document_sax_initializer<E>
{
	public Managed_document_allocator(Managed_document.StateType target_state, Managed_document_id id)
	{
		super(target_state, id);
	}

	@Override
	protected E create_target_document(Managed_configuration target_config, Managed_document_id managed_document_id,
		CharSequence hash, String last_change) throws Managed_exception
	{
		return target_config.create(managed_document_id);
	}
}
