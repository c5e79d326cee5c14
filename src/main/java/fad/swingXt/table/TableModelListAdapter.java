package fad.swingXt.table;

import javax.swing.AbstractListModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Adapter, um das ListModel einem TableModel hinzuzufügen
 */
public class TableModelListAdapter extends AbstractListModel implements TableModelListener {
	// the index to the "internal" column
    private int internalColumnIdx=-1; 
    // a index to the column to be displayed
    private int displayColumnIdx=-1; 
    // the currently selected object
    private Object selectedObject;
    // the data model underlying this ListModel
    private TableModel model;
 
    /**
     * This constructor takes the indices as given and does not register as a listener, so table
     * changes are not forwarded.
     */
    public TableModelListAdapter(TableModel model, 
            int internalColumnIdx, int displayColumnIdx) {
        this.internalColumnIdx = internalColumnIdx;
        this.displayColumnIdx = displayColumnIdx;
        this.model = model;
    }
 
    /**
     * Unmatched names leave an index at -1, and the element getters then return null.
     */
    public TableModelListAdapter(TableModel model, 
            String internalName, String displayName) {
        setTableModel(model);
        initColumnIndices(internalName,displayName);
    }
    
    protected void initColumnIndices(String internalName, String displayName){
	    // init the column indices
	    for(int i=0; i<model.getColumnCount(); i++) {
	        String name = model.getColumnName(i);
	        // With duplicate column names, the last match wins. Both names may resolve to the same
	        // column.
	        if(name!=null && name.equals(internalName))
	            this.internalColumnIdx=i;
	        if(name!=null && name.equals(displayName))
	            this.displayColumnIdx=i;
	    }
	}
 
    @Override
	public int getSize() {
        return model.getRowCount();
    }
 
    @Override
	public Object getElementAt(int row) {
        if(this.internalColumnIdx!=-1)
            return model.getValueAt(row,this.internalColumnIdx);
        else
            return null;
    }
 
    /**
     * Set a new underlying TableModel
     * @param model the model to use
     */
    public void setTableModel(TableModel model){
        // A null model is ignored and the previous model stays in use. Deregistering first keeps
        // an old model from firing into this list.
        if(model!=null){
            // remove as listener from the old model, if necessary
            if(this.model!=null)
                this.model.removeTableModelListener(this);
            // forward the new model
            this.model=model;
            // register this object as listener for change events
            this.model.addTableModelListener(this);
        }
        
    }
    
    /**
     * Implementation of the TableModelListener.
     * Forwards the received TableModelEvent to the ListModel listeners.
     * Each value change in the table produces a change event for this
     * list model, regardless of the column concerned.
     */
    @Override
	public void tableChanged(TableModelEvent e) {
        int type = e.getType();
        int firstRow = e.getFirstRow();
        int lastRow = e.getLastRow();
        // Row ranges pass through unchanged. Event types other than these three fire nothing.
        if (type == TableModelEvent.INSERT) {
            fireIntervalAdded(this, firstRow, lastRow);
        } else if (type == TableModelEvent.UPDATE) {
            fireContentsChanged(this, firstRow, lastRow);
        } else if (type == TableModelEvent.DELETE) {
            fireIntervalRemoved(this, firstRow, lastRow);
        }		
    }
    
    public Object getSelectedItem() {
        return selectedObject; 
    }
 
    /**
     * Method to set a new object as currently selected object.
     * An appropriate ListDataEvent is fired after setting the selected
     * object (only, if the new object is not equal to the previous one)
     */
    public void setSelectedItem(Object object) {
        // Fires only on a real change. Null to null, or to an equal object, is silent. The range
        // -1,-1 marks a selection change rather than a row change.
        if ((selectedObject != null && !selectedObject.equals( object )) ||
            selectedObject == null && object != null) {
            selectedObject = object;
            fireContentsChanged(this, -1, -1);
        }       
     }
 
    /**
     * Method to return the object to be displayed in the list component.
     */
    public Object getDisplayElementAt(int row){
        if(this.displayColumnIdx!=-1)
            return model.getValueAt(row,this.displayColumnIdx);
        else
            return null;
    }
 
}
