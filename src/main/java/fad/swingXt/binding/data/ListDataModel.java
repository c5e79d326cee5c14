package fad.swingXt.binding.data;

import java.util.List;

/**
 * A data model over a given list: each element is a record; the list is not loaded but handed
 * in.
 */
public class ListDataModel<T> extends Data_model_base {

	private final List<T> data;

	public ListDataModel(List<T> data) {
		super();
		this.data = data;
	}

	@Override
	public List<T> getDomainData() {
		return data;
	}

	@Override
	public int getRecordCount() {
		return data == null ? 0 : data.size();
	}

	/** The list is given, so there is nothing to load. */
	@Override
	public Data_model_loader create_loader() {
		return null;
	}

	@Override
	public Data_model.Record createRecord(int i) {
		return new AbstractRecord(i) {
			@Override
			public Object getData() {
				return data.get(getIndex());
			}

			@Override
			public ID getId() {
				Object d = getData();
				return d instanceof ID ? (ID) d : new String_id(String.valueOf(d));
			}

			@Override
			public Object getValue(Meta_data metaData) {
				return getData();
			}

			@SuppressWarnings("unchecked")
			@Override
			public void setValue(String fieldName, Object value) {
				data.set(getIndex(), (T) value);
				fireRecordsUpdated(getIndex(), getIndex());
			}
		};
	}
}
