package fad.swingXt.binding.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The records of a backing model that a predicate lets through, in the backing model's order.
 * It follows the backing model: when that changes, the records are chosen again.
 */
public class Filter_data_model extends Data_model_base {

	private final Data_model backing;
	private final Predicate predicate;
	private List<Integer> rows;
	/** Kept here: the backing model holds its listeners weakly. */
	private final Data_model_listener backing_listener = e -> {
		synchronized (Filter_data_model.this) {
			rows = null;
		}
		fireDataModelChanged();
	};

	public Filter_data_model(Data_model backing, Predicate predicate) {
		super();
		this.backing = backing;
		this.predicate = predicate;
		for (Meta_data md : backing.getMetaDataList())
			addField(md);
		backing.addDataModelListener(backing_listener);
	}

	public Data_model backing_model() {
		return backing;
	}

	private synchronized List<Integer> rows() {
		if (rows == null) {
			rows = new ArrayList<>();
			for (int i = 0; i < backing.getRecordCount(); i++) {
				Data_model.Record r = backing.getRecord(i);
				if (r != null && (predicate == null || predicate.apply(r)))
					rows.add(i);
			}
		}
		return rows;
	}

	@Override
	public int getRecordCount() {
		return rows().size();
	}

	@Override
	public Data_model.Record createRecord(int i) {
		return backing.getRecord(rows().get(i));
	}

	@Override
	public Object getDomainData() {
		List<Object> data = new ArrayList<>();
		for (int i : rows())
			data.add(backing.getRecord(i).getDomainObject());
		return data;
	}

	@Override
	public Data_model_loader create_loader() {
		return null;
	}
}
