/*
 * Exposes a Data_model as a Swing list and combo-box model. Each list element is the row's value
 * in the model's first field, and the size is the record count. The Data_model methods forward to
 * the wrapped model. The wrapped model's events reach a bridge listener, which re-posts them with
 * invokeLater and turns them into list data events on the dispatch thread. The selected item is
 * kept only in the adapter. The bridge is installed lazily, at most once, by install_listeners or
 * by the first addListDataListener.
 */
package fad.swingXt.binding.data;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataListener;

public class Data_model_to_list_model_adapter extends AbstractListModel implements Data_model, ComboBoxModel
{

  /**
   * Data_model_loader.cast reads this field to reach the wrapped model.
   */
  protected Data_model dmodel;
  /**
   * Stored only here and not checked against the list contents, so any object, including null, is
   * accepted.
   */
  private Object selectedItem;

  /**
   * Null until first installed. Nothing shown here sets it back to null, so the bridge is
   * registered at most once.
   */
  protected Data_model_listener listenerBridge;

  public Data_model_to_list_model_adapter(Data_model dmodel)
  {
    super();
    this.dmodel = dmodel;
  }

  @Override
  public void install_listeners()
  {
    // The bridge is registered before the wrapped model installs its own listeners.
    installDataModelListener();
    dmodel.install_listeners();
  }

  @Override
  public void dispose()
  {
    dmodel.dispose();
  }

  public Data_model data_model()
  {
    return dmodel;
  }

  @Override
  public void removeListDataListener(ListDataListener l)
  {
    super.removeListDataListener(l);
  }

  @Override
  public void addListDataListener(ListDataListener l)
  {
    super.addListDataListener(l);
    // Every registration attempts the install, and the null check in installDataModelListener
    // keeps it to one bridge.
    installDataModelListener();
  }

  /**
   * Runs on the dispatch thread. Value, insert and delete events pass their own source and index
   * range; for example, RECORDS_INSERTED from 3 to 5 becomes intervalAdded(3, 5). Structure and
   * data changes report 0 to the current size. Any other identifier is ignored.
   */
  protected void on_change(Data_model_event e)
  {
    if(e.getIdentifier() == Data_model_event.EventIdentifier.VALUE_CHANGED)
    {
       int start  = e.getStartIndex();
       int end    = e.getEndIndex();
       fireContentsChanged(e.getSource(), start, end);
    }

    if(e.getIdentifier() == Data_model_event.EventIdentifier.RECORDS_INSERTED)
    {
      int start  = e.getStartIndex();
      int end    = e.getEndIndex();
      fireIntervalAdded(e.getSource(),start,end);
    }

    if(e.getIdentifier() == Data_model_event.EventIdentifier.RECORDS_DELETED)
    {
       int start  = e.getStartIndex();
       int end    = e.getEndIndex();
       fireIntervalRemoved(e.getSource(),start,end);
    }

    if(e.getIdentifier() == Data_model_event.EventIdentifier.STRUCTURE_CHANGED)
    {
      fireContentsChanged(this, 0, getSize());
    }

    if(e.getIdentifier() == Data_model_event.EventIdentifier.DATA_CHANGED)
    {
      fireContentsChanged(this, 0, getSize());
    }
  }

  private void installDataModelListener()
  {
    if(listenerBridge==null)
    {
      // invokeLater defers the handling, so list listeners are told on the dispatch thread
      // whichever thread raised the data-model event.
      listenerBridge = (e) -> SwingUtilities.invokeLater(()->on_change(e));
      addDataModelListener(listenerBridge);
    }
  }

  private void unInstallDataModelListener()
  {
     if(listenerBridge!=null)
       removeDataModelListener(listenerBridge);
  }

  /**
   * This and the following Data_model methods forward straight to the wrapped model, and the
   * adapter adds no state to them.
   */
  @Override
  public void sort_descriptor(SortDescriptor sortd)
  {
    dmodel.sort_descriptor(sortd);
  }

  @Override
  public SortDescriptor getSortDescriptor()
  {
    return dmodel.getSortDescriptor();
  }

  @Override
  public boolean isSortingEnabled(SortDescriptor sortd)
  {
    return dmodel.isSortingEnabled(sortd);
  }

  @Override
  public boolean isSortingEnabled()
  {
    return dmodel.isSortingEnabled();
  }

  @Override
  public Object getElementAt(int index)
  {
    // Only the first field is shown. For example, with fields name and age, getElementAt(2)
    // returns the name in row 2, and a model with no first field name yields null.
    String fieldName = dmodel.getFieldName(0);
    if(fieldName!=null)
      return dmodel.getValueAt(fieldName,index);

    return null;
  }

  @Override
  public int getSize()
  {
    return dmodel.getRecordCount();
  }

  @Override
  public Meta_data getMetaData(String fieldName)
  {
    return dmodel.getMetaData(fieldName);
  }

  @Override
  public Set<String> getFieldNames()
  {
    return dmodel.getFieldNames();
  }

  @Override
  public String getFieldName(int index)
  {
    return dmodel.getFieldName(index);
  }

  @Override
  public int getFieldCount()
  {
    return dmodel.getFieldCount();
  }

  /**
   * Listeners added through the adapter are registered on the wrapped model, the same way the
   * bridge is.
   */
  @Override
  public void addDataModelListener(Data_model_listener l)
  {
    dmodel.addDataModelListener(l);
  }

  @Override
  public void addField(Meta_data field)
  {
    dmodel.addField(field);
  }

  @Override
  public void addFields(Meta_data[] fields)
  {
    dmodel.addFields(fields);
  }

  @Override
  public void removeFields()
  {
    dmodel.removeFields();
  }

  @Override
  public Object getDomainData()
  {
    return dmodel.getDomainData();
  }

  @Override
  public Record getRecord(ID internalID)
  {
    return dmodel.getRecord(internalID);
  }

  @Override
  public Record getRecord(int rowIdx)
  {
    return dmodel.getRecord(rowIdx);
  }

  @Override
  public Object getValueAt(String fieldName, int rowIdx)
  {
    return dmodel.getValueAt(fieldName,rowIdx);
  }

  @Override
  public int getRecordCount()
  {
    return dmodel.getRecordCount();
  }

  @Override
  public Iterator<Record> iterator()
  {
    return dmodel.iterator();
  }

  @Override
  public void setValue(String fieldKey, Object value)
  {
    dmodel.setValue(fieldKey, value);
  }

  @Override
  public void removeDataModelListener(Data_model_listener l)
  {
     dmodel.removeDataModelListener(l);
  }

  @Override
  public void setSelectedItem(Object anItem)
  {
    this.selectedItem = anItem;
    // The range -1 to -1 is the combo-box convention for a change of selection rather than of list
    // contents.
    fireContentsChanged(this,-1,-1);
  }

  @Override
  public Object getSelectedItem()
  {
    return this.selectedItem;
  }

  @Override
  public Data_model_loader current_loader()
  {
    return dmodel.current_loader();
  }

  @Override
  public Data_model_loader create_loader()
  {
    return dmodel.create_loader();
  }

  @Override
  public Data_model_loader loader(Data_model_loader l)
  {
    return dmodel.loader(l);
  }

  @Override
  public List<? extends Meta_data> getMetaDataList()
  {
     return dmodel.getMetaDataList();
  }

  @Override
  public boolean hasLoadingSupport()
  {
    return dmodel.hasLoadingSupport();
  }

  @Override
  public Meta_data getMetaData(String name, int index)
  {
    return dmodel.getMetaData(name, index);
  }

  @Override
  public int indexOfMetaData(String key)
  {
    return dmodel.indexOfMetaData(key);
  }

  @Override
  public void add()
  {
    dmodel.add();
  }

  @Override
  public void setDefaultSortKey(String key)
  {
     dmodel.setDefaultSortKey(key);
  }

  @Override
  public String getDefaultSortKey()
  {
     return dmodel.getDefaultSortKey();
  }

  @Override
  public void setDefaultSortDir(int dir)
  {
    dmodel.setDefaultSortDir(dir);
  }

  @Override
  public int getDefaultSortDir()
  {
    return dmodel.getDefaultSortDir();
  }

  @Override
  public String to_xml()
  {
    return dmodel.to_xml();
  }

  @Override
  public String to_json()
  {
    return dmodel.to_json();
  }

  @Override
  public boolean hasFilterSupport()
  {
    return dmodel.hasFilterSupport();
  }

  @Override
  public void setFilterPattern(String pattern)
  {
    dmodel.setFilterPattern(pattern);
  }

  @Override
  public String getId()
  {
    return dmodel.getId();
  }

}
