package fad.swingXt.binding.data;

import java.util.ArrayList;

import core.Sorted_array_list;

/**
 * A data model over a list of elements that a loader fills: each element is a record. Subclasses
 * give the loader and may give their own records.
 */
public abstract class Array_list_data_model<T> extends Data_model_base {

	private final ArrayList<T> data = new ArrayList<>();

	public Array_list_data_model() {
		super();
	}

	/** The loaded elements replace the model's ones. */
	public void insert(Sorted_array_list<T> list) {
		synchronized (data) {
			data.clear();
			for (int i = 0; i < list.size(); i++)
				data.add(list.get(i));
		}
		fireDataModelChanged();
	}

	@Override
	public ArrayList<T> getDomainData() {
		return data;
	}

	@Override
	public int getRecordCount() {
		return data.size();
	}

	/** The model has no loader of its own: loaders are handed in through loader(...). */
	@Override
	public Data_model_loader create_loader() {
		return null;
	}

	@Override
	public Data_model.Record createRecord(int i) {
		return new Array_list_record(i);
	}

	/** The record of the element at its index: every field shows the element. */
	public class Array_list_record extends AbstractRecord {

		public Array_list_record(int index) {
			super(index);
		}

		@Override
		public Object getData() {
			int i = getIndex();
			return i >= 0 && i < data.size() ? data.get(i) : null;
		}

		@Override
		public ID getId() {
			Object d = getData();
			return d == null ? null : new String_id(d.toString());
		}

		@Override
		public Object getValue(Meta_data metaData) {
			return getData();
		}

		@SuppressWarnings("unchecked")
		@Override
		public void setValue(String fieldName, Object value) {
			int i = getIndex();
			if (i >= 0 && i < data.size()) {
				data.set(i, (T) value);
				fireRecordsUpdated(i, i);
			}
		}
	}
}
