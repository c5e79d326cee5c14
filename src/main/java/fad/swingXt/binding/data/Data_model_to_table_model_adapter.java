/*
 * Exposes a Data_model as a Swing table model, where rows are records and columns are fields in
 * the model's field order. Column names come from each field's meta data caption and column
 * classes from its element class. The remaining Data_model and meta data methods forward to the
 * wrapped model. The listener field, registered by install_listeners, moves each data-model event
 * to the dispatch thread and turns it into the matching table event.
 */
package fad.swingXt.binding.data;

import fad.swingXt.Standard_selection_model;
import fad.swingXt.Swing;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * General adapter. Maps a data_model to a table model. For  java swing GUI.
 *
 * @see Data_model
 */
@SuppressWarnings("rawtypes")
public class Data_model_to_table_model_adapter extends AbstractTableModel implements Meta_data_provider<Meta_data>, Data_model
{

  /**
   * Final, so the adapter stays bound to one model, and Data_model_loader.cast reads it to unwrap
   * the adapter.
   */
  protected  final Data_model dmodel;

  public Data_model_to_table_model_adapter(Data_model dmodel)
  {
    super();
    this.dmodel = dmodel;
  }

  @Override
  public void install_listeners()
  {
    installDataModelListener();
    dmodel.install_listeners();
  }

  @Override
  public Data_model_loader create_loader()
  {
     return dmodel.create_loader();
  }


  /**
   * The column index indexes the meta-data list directly, so column classes follow that list's
   * order.
   */
  private Meta_data getMetaData(int columnIndex)
  {
     return dmodel.getMetaDataList().get(columnIndex);
  }


  @Override
  public String getFieldName(int colIdx)
  {
    return dmodel.getFieldName(colIdx);
  }


  private void installDataModelListener()
  {
    // Registers the single listener instance held in the listener field on the wrapped model.
    getDataModel().addDataModelListener(listener);
  }


  @Override
  public Class getColumnClass(int columnIndex)
  {
    // Lets JTable pick renderers and editors by the field's element class.
    return getMetaData(columnIndex).getElementClass();
  }

  @Override
  public void dispose()
  {
    dmodel.dispose();
  }

  public Data_model getDataModel()
  {
    return dmodel;
  }

  @Override
  public void   sort_descriptor(SortDescriptor preferred)
  {
    dmodel.sort_descriptor(preferred);
  }

  @Override
  public SortDescriptor 	getSortDescriptor()
  {
    return dmodel.getSortDescriptor();
  }

  @Override
  public boolean isSortingEnabled()
  {
    return dmodel.isSortingEnabled();
  }

  @Override
  public boolean isSortingEnabled(SortDescriptor sortd)
  {
    return dmodel.isSortingEnabled(sortd);
  }

  @Override
  public Meta_data getMetaData(String key)
  {
    return dmodel.getMetaData(key);
  }

  @Override
  public Set<String> getFieldNames()
  {
    return dmodel.getFieldNames();
  }

  @Override
  public int getFieldCount()
  {
    return dmodel.getFieldCount();
  }

  @Override
  public int getRowCount()
  {
    return dmodel.getRecordCount();
  }

  @Override
  public String getColumnName(int column)
  {
    // The caption is found through the field name at that column, not by position in the meta-data
    // list.
    String   key = dmodel.getFieldName(column);
    Meta_data md = dmodel.getMetaData(key);
    return md.getCaption();
  }

  @Override
  public int getColumnCount()
  {
    return dmodel.getFieldCount();
  }

  @Override
  public Object getValueAt(int row, int column)
  {
    // A column with no field name yields a null cell.
    String key = dmodel.getFieldName(column);
    if(key!=null)
       return dmodel.getValueAt(key,row);

    return null;
  }

  @Override
  public int indexOfMetaData(String fieldName)
  {
    return dmodel.indexOfMetaData(fieldName);
  }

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
  public Data_model_loader current_loader()
  {
     return dmodel.current_loader();
  }

  @Override
  public Data_model_loader loader(Data_model_loader loader)
  {
     return dmodel.loader(loader);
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
  public Meta_data getMetaData(String fieldName, int order)
  {
    return dmodel.getMetaData(fieldName, order);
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
  public void setDefaultSortDir(int direction)
  {
     dmodel.setDefaultSortDir(direction);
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
  public Standard_selection_model selection_model()
  {
    return dmodel.selection_model();
  }

  @Override
  public String to_json()
  {
    return dmodel.to_json();
  }

  /**
   * Created when the adapter is constructed, but it only takes effect once install_listeners
   * registers it.
   */
  private Data_model_listener listener = new Data_model_listener()
  {
    // With a column name, the column index is the name's position in getFieldNames iteration
    // order, and only the cell at rowStart is refreshed. For example, with fields id, name and
    // price, "price" gives column 2 and cell (rowStart, 2). Without a name, rows rowStart to
    // rowEnd are refreshed.
    private final void on_value_changed(Data_model_event event)
    {
      String columnName = event.getColumnName();
      int    rowStart   = event.getStartIndex();
      int    rowEnd     = event.getEndIndex();

      if(columnName!=null && columnName.length()>0)
      {
        Set    fields    = dmodel.getFieldNames();
        int    colIdx    = 0;

        Iterator it = fields.iterator();
        while(it.hasNext())
        {
          String key  = (String) it.next();
          if(columnName.equals(key))
             break;
          colIdx++;
        }
        fireTableCellUpdated(rowStart, colIdx);
      }
      else
        fireTableRowsUpdated(rowStart, rowEnd);
    }

    private void on_records_deleted(Data_model_event event)
    {
      int sidx = event.getStartIndex();
      int eidx = event.getEndIndex();
      // A -1 in either index means the range is unknown, so the whole table is refreshed instead.
      if(sidx!=-1 && eidx!=-1)
        fireTableRowsDeleted(sidx, eidx);
      else
        fireTableDataChanged();
    }

    private void on_records_inserted(Data_model_event event)
    {
      int start   = event.getStartIndex();
      int end     = event.getEndIndex();
      fireTableRowsInserted(start,end);
    }


    private void on_structure_changed(Data_model_event event)
    {
      // Makes JTable rebuild its columns from getColumnCount and getColumnName.
      fireTableStructureChanged();
    }

    private void on_data_changed(Data_model_event event)
    {
      fireTableDataChanged();
    }

    @Override
    public void on_data_model_changed(final Data_model_event event)
    {

      // All translation happens on the dispatch thread, so loaders may raise events from their own
      // thread. Identifiers without a case fall through the switch and are ignored.
      Swing.dispatch_to_edt(()->
      {
        switch(event.getIdentifier())
        {
          case    VALUE_CHANGED:
            on_value_changed(event);

            break;
          case RECORDS_INSERTED:
            on_records_inserted(event);

            break;
          case  RECORDS_DELETED:
            on_records_deleted(event);

            break;
          case STRUCTURE_CHANGED:
            on_structure_changed(event);

            break;
          case      DATA_CHANGED:
            on_data_changed(event);
        }
      });
    }
  };

  /**
   * Fires an unbounded event over every row, as AbstractTableModel does, so the row count
   * is read again.
   */
  @Override
  public void fireTableDataChanged()
  {
    fireTableChanged(new TableModelEvent(this));
  }

  @Override
  public boolean hasFilterSupport()
  {
    return this.dmodel.hasFilterSupport();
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
