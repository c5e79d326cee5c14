package managed_data;

import fad.collection.Count_aware_iterator;

/**
 * Walks the ids of the documents a fetch request finds, one at a time, and knows how many there
 * are. The type parameter names what the caller will make of the ids; the iterator itself always
 * yields ids.
 */
public abstract class Fetch_request_iterator_base<E> extends Count_aware_iterator<Managed_document_id>
{
	protected Fetch_request_iterator_base()
	{
	}

	/// the store the ids come from
	public abstract Query_persistent_store persistentStore();

	/// the next id; null ends the walk
	@Override
	protected abstract Managed_document_id computeNext();

	/// declared here so that the iterator yields ids also where it is used without a type argument
	@Override
	public Managed_document_id next()
	{
		return super.next();
	}
}
