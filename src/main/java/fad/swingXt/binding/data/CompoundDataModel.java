package fad.swingXt.binding.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The records of several data models one after the other; its fields are the fields of all of
 * them. It changes when one of them changes.
 */
public class CompoundDataModel extends Data_model_base {

	private final List<Data_model> models = new ArrayList<>();
	/** Kept here: models hold their listeners weakly. */
	private final Data_model_listener listener = e -> fireDataModelChanged();

	public CompoundDataModel() {
		super();
	}

	public void add(Data_model model) {
		if (model == null)
			return;
		models.add(model);
		for (Meta_data md : model.getMetaDataList())
			if (getMetaData(md.getName()) == null)
				addField(md);
		model.addDataModelListener(listener);
		fireDataModelChanged();
	}

	@Override
	public int getRecordCount() {
		int n = 0;
		for (Data_model m : models)
			n += m.getRecordCount();
		return n;
	}

	@Override
	public Data_model.Record createRecord(int i) {
		for (Data_model m : models) {
			if (i < m.getRecordCount())
				return m.getRecord(i);
			i -= m.getRecordCount();
		}
		return null;
	}

	@Override
	public Object getDomainData() {
		List<Object> data = new ArrayList<>();
		for (Data_model m : models)
			data.add(m.getDomainData());
		return data;
	}

	/** The compound has no loader of its own: its models load themselves. */
	@Override
	public Data_model_loader create_loader() {
		return null;
	}

	@Override
	public void install_listeners() {
		for (Data_model m : models)
			m.install_listeners();
	}
}
