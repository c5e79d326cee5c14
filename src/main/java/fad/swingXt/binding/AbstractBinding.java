/*
 * Base class for bindings that tie a Swing component to a Data_model, tracking a modified flag and
 * firing "dataModel" and "modified" property changes through one PropertyChangeSupport.
 * setDataModel releases the current model, stores the new one and calls initialize, which
 * registers the listener and runs doInitialize only when a model is present. release undoes that
 * registration. pull and push act only while initialized. push runs doPush when modified and then
 * pulls back, which clears the flag. Subclasses supply doPush, doPull, doRelease and doInitialize.
 */
package fad.swingXt.binding;

import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Data_model_event;
import fad.swingXt.binding.data.Data_model_listener;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JComponent;

public abstract class AbstractBinding implements NewBinding {
	private Data_model model;
	private boolean modified = false;
	private Data_model_listener dataModelListener;
	private JComponent component;
	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	private boolean initialized = false;

	public AbstractBinding(JComponent component) {
		this.component = component;
	}

	@Override
	public void setDataModel(Data_model model) {
		// Reference comparison: passing the current model again does nothing and fires no event.
		if (this.model != model) {
			// Must run before the field changes, because release unregisters the listener from
			// getDataModel(), which is still the old model here.
			release();
			Data_model old = this.model;
			this.model = model;
			initialize();
			pcs.firePropertyChange("dataModel", old, model);
		}
	}

	@Override
	public void release() {

		if (initialized) {
			getDataModel().removeDataModelListener(getDataModelListener());
			doRelease();
			initialized = false;
		}

	}

	public void setModified(boolean modified) {
		if (this.modified != modified) {
			this.modified = modified;
			// The flag only changes when it differs, so the old value is always the negation of
			// the new one.
			pcs.firePropertyChange("modified", !modified, modified);
		}
	}

	@Override
	public boolean pull() {
		// pull the data model
		if (initialized) {
			doPull();
			setModified(false);
		}
		return true;
	}

	public boolean isModified() {
		return modified;
	}

	@Override
	public boolean push() {
		if (isModified() && initialized) {
			doPush();
			// Reloads the component from the model and resets modified to false, so listeners see
			// "modified" become false after each push.
			pull();
		}
		return true;
	}

	protected abstract void doPush();

	protected abstract void doPull();

	protected abstract void doRelease();

	@Override
	public void addPropertyChangeListener(PropertyChangeListener p) {
		pcs.addPropertyChangeListener(p);
	}

	public void addPropertyChangeListener(String prop, PropertyChangeListener p) {
		pcs.addPropertyChangeListener(prop, p);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener p) {
		pcs.removePropertyChangeListener(p);
	}

	public void removePropertyChangeListener(
			String prop, PropertyChangeListener p) {
		pcs.removePropertyChangeListener(prop, p);
	}

	@Override
	public Data_model getDataModel() {
		return model;
	}

	public Object getData() {
		return getDataModel().getDomainData();
	}

	@Override
	public JComponent getComponent() {
		return component;
	}

	@Override
	public String getComment() {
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
	public void setEnabled(boolean enable) {
		/*
		 * Does nothing. Subclasses can override this method, for example to
		 * disable the component or remove the editor.
		 */
	}

	// initialize the field and set up other thing other than just add the data
	// model listener here
	protected abstract void doInitialize();

	@Override
	public void initialize() {

		// Guards against registering the listener twice; with a null model nothing happens and
		// initialized stays false, so pull and push do nothing.
		if (!initialized && getDataModel() != null) {

			getDataModel().addDataModelListener(getDataModelListener());

			// perform other initialization
			doInitialize();

			initialized = true;
		}
	}

	protected class BindingDataModelListener implements Data_model_listener {

		@Override
		public void on_data_model_changed(Data_model_event event) {
			// nothing to do
		}

	}

	protected Data_model_listener createDataModelListener() {
		return new BindingDataModelListener();
	}

	public Data_model_listener getDataModelListener() {
		// Created once on first use, so the same instance is both added in initialize and removed
		// in release; subclasses change it through createDataModelListener.
		if (dataModelListener == null) {
			dataModelListener = createDataModelListener();
		}
		return dataModelListener;
	}

}
