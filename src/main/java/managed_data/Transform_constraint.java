package managed_data;

/**
 * Decides whether a document's transformation chain must run again: by default when its transform mark is set or its store
 * changed after the document was last transformed (or stored). Subclasses name other anchors.
 */
public class Transform_constraint<E extends Managed_document>
{
	protected final E document;
	/// date in ms of the last transformation (or store) of the document
	private volatile long transformation_anchor = 0L;

	public Transform_constraint(E document)
	{
		this.document = document;
	}

	public final boolean transformation_required(Managed_transformation_chain chain)
	{
		return transformation_required(chain, document);
	}

	protected boolean transformation_required(Managed_transformation_chain chain, E model_document)
	{
		if ( model_document == null || !model_document.has_persistent_store() )
			return true;
		return transformation_required(model_document, model_document.persistent_store().modification_anchor());
	}

	/// true if the given change anchor lies after the last transformation, or the document's transform
	/// mark is set (a value changed since: update_modification_time); No_transform_constraint overrides both
	protected boolean transformation_required(E model_document, long anchor)
	{
		return model_document.transform_flag() || anchor > transformation_anchor;
	}

	protected void on_update_transformation_anchor(long anchor)
	{
		transformation_anchor = anchor;
	}

	public long transformation_anchor()
	{
		return transformation_anchor;
	}
}
