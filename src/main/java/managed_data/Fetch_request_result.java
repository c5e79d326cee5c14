package managed_data;

import fad.collection.event.ObservableList;
import fad.swingXt.binding.data.SortDescriptor;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The result of a fetch request run against a store: an observable list whose elements are built
 * from an arranged list of document ids. Subclasses run the request (arrangeResult) and build
 * each element from its id.
 */
public abstract class Fetch_request_result<E> extends ObservableList<E>
{
	/// hears how a (long) arrange goes on
	public interface ArrangeListener<E>
	{
		/// true if another arrange has been asked for, which ends the running one
		boolean arrangeScheduled();

		/// a snapshot of the elements arranged so far; true ends the arrange
		boolean arrangeResultChanged(List<E> partial_result);

		void arrangeFinished(Fetch_request_result<E> result);
	}

	private Managed_fetch_request<E> fetch_request;
	private SortDescriptor sort_descriptor;
	private boolean auto_arrange_enabled = true;
	private Comparator<Managed_document_id> comparator;

	/// the arranged ids, kept in the order of the comparator
	protected final List<Managed_document_id> list = new Sorted_id_list();

	protected Fetch_request_result()
	{
		this(null);
	}

	protected Fetch_request_result(Managed_fetch_request<E> fetch_request)
	{
		this(fetch_request, new Result_view<E>());
	}

	private Fetch_request_result(Managed_fetch_request<E> fetch_request, Result_view<E> view)
	{
		// the observable list decorates a view on the elements of this result
		super(view);
		view.owner = this;
		this.fetch_request = fetch_request;
	}

	private static final class Result_view<E> extends AbstractList<E>
	{
		Fetch_request_result<E> owner;

		@Override
		public E get(int index)
		{
			return owner.get(index);
		}

		@Override
		public int size()
		{
			return owner.size();
		}
	}

	public Managed_fetch_request<E> getFetchRequest()
	{
		return fetch_request;
	}

	public SortDescriptor getSortDescriptor()
	{
		return sort_descriptor;
	}

	/// sets the order of the ids and sorts the ids arranged so far
	public void setSortDescriptor(SortDescriptor sort_descriptor)
	{
		this.sort_descriptor = sort_descriptor;
		this.comparator = sort_descriptor != null ? createComparator() : null;
		if ( comparator != null && !list.isEmpty() )
			((Sorted_id_list)list).resort();
	}

	protected Comparator<Managed_document_id> comparator()
	{
		return comparator;
	}

	public boolean isAutoArrangeEnabled()
	{
		return auto_arrange_enabled;
	}

	public void setAutoArrangeEnabled(boolean auto_arrange_enabled)
	{
		this.auto_arrange_enabled = auto_arrange_enabled;
	}

	/// runs the request without a listener
	public void arrangeResult()
	{
		arrangeResult(null);
	}

	/// runs the request and fills the id list; false if it was ended before
	public abstract boolean arrangeResult(ArrangeListener<E> listener);

	protected abstract Comparator<Managed_document_id> createComparator();

	public abstract Managed_document_id getId(int index);

	@Override
	public abstract E get(int index);

	@Override
	public abstract int size();

	@Override
	public boolean isEmpty()
	{
		return size() == 0;
	}

	/// an id list that inserts each added id after all ids that do not sort behind it
	private final class Sorted_id_list extends ArrayList<Managed_document_id>
	{
		private static final long serialVersionUID = 1L;

		@Override
		public boolean add(Managed_document_id id)
		{
			if ( comparator == null || isEmpty() )
				return super.add(id);
			int low = 0, high = size();
			while ( low < high )
			{
				int middle = (low + high) >>> 1;
				if ( comparator.compare(get(middle), id) <= 0 )
					low = middle + 1;
				else
					high = middle;
			}
			super.add(low, id);
			return true;
		}

		void resort()
		{
			// List.sort is stable, so equal ids keep the order of the store
			Collections.sort(this, comparator);
		}
	}
}
