package fad.swingXt.table;

import javax.swing.table.TableColumn;

import fad.swingXt.filter.Sorter;
import fad.swingXt.renderer.RendererController;
import fad.swingXt.renderer.TableRendererAdapter;

/**
 * A table column that can be hidden, knows the name of its field in the data model, a prototype
 * value for its preferred width, and renders its cells through a renderer controller.
 */
public class Swing_table_column extends TableColumn {

	private static final long serialVersionUID = 1L;

	private boolean visible = true;
	private String modelName;
	private Object prototypeValue;

	public Swing_table_column() {
		super();
	}

	public Swing_table_column(int modelIndex) {
		super(modelIndex);
	}

	public boolean isVisible() {
		return visible;
	}

	/** Shows or hides the column; the column model moves it in or out of the view. */
	public void setVisible(boolean visible) {
		boolean old = this.visible;
		this.visible = visible;
		firePropertyChange("visible", old, visible);
	}

	public void setVisible(Boolean visible) {
		setVisible(visible == null || visible.booleanValue());
	}

	/** The name of the column's field in the data model. */
	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		String old = this.modelName;
		this.modelName = modelName;
		firePropertyChange("modelName", old, modelName);
	}

	public Object getPrototypeValue() {
		return prototypeValue;
	}

	public void setPrototypeValue(Object prototypeValue) {
		Object old = this.prototypeValue;
		this.prototypeValue = prototypeValue;
		firePropertyChange("prototypeValue", old, prototypeValue);
	}

	/** The column's cells are rendered by the controller (null: the table's default renderer). */
	public void setRendererController(RendererController controller) {
		setCellRenderer(controller == null ? null
				: controller instanceof javax.swing.table.TableCellRenderer
						? (javax.swing.table.TableCellRenderer) controller
						: new TableRendererAdapter(controller));
	}

	/** A sorter of the column's model values in the direction ({@link Sorter#ASCENDING} ...). */
	public Sorter getSorter(int direction) {
		Sorter sorter = new Sorter(direction, getModelIndex());
		sorter.setFieldName(modelName);
		return sorter;
	}

	private void firePropertyChange(String name, Object oldValue, Object newValue) {
		if (oldValue == null ? newValue == null : oldValue.equals(newValue))
			return;
		for (java.beans.PropertyChangeListener l : getPropertyChangeListeners())
			l.propertyChange(new java.beans.PropertyChangeEvent(this, name, oldValue, newValue));
	}
}
