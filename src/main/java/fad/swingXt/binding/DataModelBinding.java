/*
 * Keeps one field of two data models in step, using record 0 of each. The constructor copies dm2's
 * value into dm1 and then listens on both models with one shared EventHandler, which copies a
 * changed field across to the other model. Its Binding methods do nothing or return null or false,
 * so a context gets no component, path, pull or push from it.
 */
package fad.swingXt.binding;

import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Data_model_event;
import fad.swingXt.binding.data.Data_model_listener;

import java.beans.PropertyChangeListener;

public class DataModelBinding implements NewBinding {

	private Data_model dm1, dm2;
	private String fieldName1, fieldName2;
	private EventHandler eventHandler = new EventHandler();

	public DataModelBinding(
			Data_model dm1, String fieldName1,
			Data_model dm2, String fieldName2)
	{
		this.dm1 = dm1;
		this.dm2 = dm2;
		this.fieldName1 = fieldName1;
		this.fieldName2 = fieldName2;

		dm2.addDataModelListener(eventHandler);

		// The dm1 listener is added only after this copy, so this first write into dm1 is not
		// handled by the EventHandler.
		dm1.getRecord(0).setValue(fieldName1, dm2.getValueAt(fieldName2, 0));
		dm1.addDataModelListener(eventHandler);

	}

	@Override
	public Data_model getDataModel() {
		return null;
	}

	@Override
	public void initialize() {}

	@Override
	public void release() {}

	@Override
	public void setDataModel(Data_model dataModel) {}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {}

	@Override
	public String getComment() {
		return null;
	}

	@Override
	public Object getComponent() {
		return null;
	}

	@Override
	public String getPath() {
		return null;
	}

	@Override
	public Object target() {
		return null;
	}

	@Override
	public boolean isComplete() {
		return false;
	}

	@Override
	public boolean matchPath(String path) {
		return false;
	}

	@Override
	public boolean pull() {
		return false;
	}

	@Override
	public boolean push() {
		return false;
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener)
	{}

	@Override
	public void setEnabled(boolean value) {}


	private class EventHandler implements Data_model_listener {

		@Override
		public void on_data_model_changed(final Data_model_event dme) {

			// Any event whose source is not dm2 is handled as if from dm1. Example: a change to
			// fieldName2 in dm2 writes that value into fieldName1 of dm1's record 0.
			Data_model target = (dme.getSource() == dm2) ? dm1 : dm2;
			Data_model source = (dme.getSource() == dm2) ? dm2 : dm1;
			String field_src = (dme.getSource() == dm2) ? fieldName2 : fieldName1;
			String field_trg = (dme.getSource() == dm2) ? fieldName1 : fieldName2;

			// Events for other columns are ignored.
			if (field_src.equals(dme.getColumnName())) {
				Object value = source.getValueAt(field_src, 0);
				target.getRecord(0).setValue(field_trg, value);
			}
		}
	}

}
