package fad.swingXt.binding.data;

import core.JSON_Array;
import core.JSON_Object;

import fad.collection.Weak_copy_on_write_array_set;
import fad.swingXt.Standard_selection_model;
import fad.swingXt.event.Message_event_listener;
import fad.swingXt.event.Message_event_object;
import fad.swingXt.event.Progress_event_listener;
import fad.swingXt.event.Progress_event_object;
import fad.util.Assert;
import fad.util.StringUtil;

import fusion.lang.Strings;

import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

import managed_data.Managed_configuration;
import managed_data.Managed_document;

import ixrerix.XML_writer;

/******************************************************************************
 * Base implementation of the {@link Data_model} interface.
 */
public abstract class Data_model_base implements Data_model {

	private final String				id;

	private final Set<Data_model_listener>	listeners =	new Weak_copy_on_write_array_set<>();
	private final Map<String, Meta_data>	field_name_to_meta_Data =	new ConcurrentSkipListMap<String, Meta_data>();
	/**
	 * the fields in the order they were added
	 */
	private final List<Meta_data>			fields =	new CopyOnWriteArrayList<Meta_data>();

	private		  Standard_selection_model selection_model;
	/**
	 * Index 0 is the current loader; index 1 is the single follow-up.
	 */
	private final List<Data_model_loader> loaders = new ArrayList<>(2);

	/**
	 * the current loader is fenced by ProgressListener to cleanup after all work is done.
	 * In addition, at most one follow up loader is allowed. If two loaders already are present
	 * and a new one is added, replace the follow up loader.
	 */
	private final MessageAdapter message_listener =	new MessageAdapter();
	private SortDescriptor sortDescriptor;
	/** the default sort key, per default, the id is used */
	private String defaultSortKey =	"id";
	/** the default sort dir, 1 - ascending, -1 - descending */
	private int defaultSortDir =	1;

	public Data_model_base(String id) {
		this.id = id;
	}

	public Data_model_base() {
		// The id is the decimal form of this object's hash code, e.g. hash 0x1b6d3586 gives
		// "460141958".
		id =  String.valueOf(Objects.hashCode(this));
	}

	public void clearRecordCache() {
	}
	
	@Override
	public Standard_selection_model selection_model() {
		if (selection_model == null) {
			selection_model = new Standard_selection_model(this);
		}
		return selection_model;
	}
	
	@Override
	public void dispose() {
		// Empty
	}
	
	@Override
	public void install_listeners() {
		// Empty
	}
	
	@Override
	public boolean hasLoadingSupport() {
		// True only while at least one loader is held.
		return current_loader() != null;
	}
	
	@Override
	public void removeFields() {
		field_name_to_meta_Data.clear();
		fields.clear();
		fireDataModelStructureChanged();
	}
	
	/**
	 * Get the field names of this data set.
	 * 
	 * This default implementation returns a {@link Set}. For large
	 * data sets, this might be expensive. You may override this method
	 * to return a more optimized implementation. 
	 * 
	 * @return the field names of this data set as a set
	 */
	public Set<String> getFieldNames() {
		// Names come out in map order, sorted by name, not in the order fields were added. size()
		// is taken from the fields list.
		return new AbstractSet<String>() {
			
			@Override
			public Iterator<String> iterator() {
				final Iterator<Meta_data> it =  field_name_to_meta_Data.values().iterator();
				return new Iterator<String>() {

					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					public String next() {
						return it.next().getName();
					}

					public void remove() {
						it.remove();
					}
					
				};
			}
			
			@Override
			public int size() {
				return fields.size();
			}

		};
	}

	/**  
	 * Decode the given value to the correct format of  
	 * the given {@link Meta_data} object.  
	 *   
	 * @param value the value to decode  
	 * @return the decoded value  
	 */  
	protected Object decodeValue(Object value, Meta_data md) {
		// Conversion runs only when the value is not already of the element class. It decodes the
		// value's toString with the decode format. Without a converter, the value is returned
		// unchanged.
		if (value != null && md != null) {
			Class<?> elementClass =  md.getElementClass();
			Converters.Converter converter =  md.getConverter();
			if (elementClass != null && !elementClass.isAssignableFrom(value.getClass())) {
				if (converter != null) {
					value =  md.getConverter().decode(md.getDecodeFormat(), value.toString());
				} else {
					Assert.debug("no converter is given for MetaData object %s", md.getName());
				}
			}
		}
		return value;
	}

	/**
	 * Get the identifier of this data model.
	 *
	 * @see Data_model#getId()
	 */
	@Override
	public String getId() {
		return id;
	}

	/**
	 * Get the data model as XML
	 *
	 * @see fad.swingXt.binding.data.Data_model#to_xml()
	 */
	@Override
	public String to_xml() {
		StringWriter writer =  new StringWriter();
		XML_writer xmlWriter =  new XML_writer(writer);
		try {
			xmlWriter.writeStartDocument(true);
			xmlWriter.writeStartElement("data");
			xmlWriter.writeAttributeString("id", getId());
			for (int i =  0; i < getRecordCount(); i++) {
				Record rec =  getRecord(i);
				xmlWriter.writeStartElement("row");
				// Every record needs a non-null id here and in to_json. AbstractRecord returns
				// null by default, so subclasses must override getId.
				xmlWriter.writeAttributeString("id", rec.getId().toString());
				for (Meta_data md : getMetaDataList()) {
					xmlWriter.writeElementString(md.getName(), Strings.nullToEmpty(rec.getValue(md)));
				}
				xmlWriter.writeEndElement();
			}
			xmlWriter.writeEndElement();
			return writer.toString();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String to_json() {
		JSON_Array json_array  =  new JSON_Array();
		for (int i =  0; i < getRecordCount(); i++) {
			Record rec =  getRecord(i);
			JSON_Object json_object =  new JSON_Object();
			json_object.add_value("id", rec.getId().toString());
			for (Meta_data md : getMetaDataList()) {
				json_object.add_value(md.getName(), Strings.nullToEmpty(rec.getValue(md)));
			}

			json_array.add_element(json_object);
		}
		return json_array.to_string();
	}

	@Override
	public String getFieldName(int col) {
		if (col >= 0 && col < fields.size()) {
			Meta_data md = fields.get(col);
			return md != null ? md.getName() : null;
		} else {
			return null;
		}
	}

	@Override
	public int getFieldCount() {
		return field_name_to_meta_Data.size();
	}

	@Override
	public Meta_data getMetaData(String fieldName) {
		return getMetaData(fieldName, -1);
	}

	@Override
	public int indexOfMetaData(String name) {
		Meta_data md  = field_name_to_meta_Data.get(name);
		// Gives the position in insertion order, or -1 for an unknown name.
		return md != null ? this.fields.indexOf(md) : -1;
	}

	public int getColumnIndex(String name) {
		return indexOfMetaData(name);
	}

	@Override
	public Meta_data getMetaData(String name, int col) {
		 return field_name_to_meta_Data.get(name);
	}

	@Override
	public List<Meta_data> getMetaDataList() {
		return Collections.unmodifiableList(fields);
	}

	@Override
	public void addFields(Meta_data mds[]) {
		// addField fires nothing, so only one structure event is sent for the batch.
		for (Meta_data md : mds) {
			addField(md);
		}
		fireDataModelStructureChanged();
	}

	/**
	 * No event is fired here; addFields fires one structure change after the whole batch. A second
	 * field with an existing name replaces the map entry while the list keeps both.
	 */
	@Override
	public void addField(Meta_data md) {
		field_name_to_meta_Data.put(md.getName(), md);
		fields.add(md);
	}

	public void removeField(Meta_data md) {
		field_name_to_meta_Data.remove(md.getName());
		fields.remove(md);
	}

	@Override
	public void add() {
		throw new UnsupportedOperationException("add() not supported in this Data_model");
	}

	/**
	 * Get the value of given column at given record.
	 * 
	 * @param columnId the column id
	 * @param recordRow the record row
	 * @return the stored value
	 * 
	 * @see Data_model#getValueAt(String, int)
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public Object getValueAt(String columnId, int recordRow) {
		Object row = null;
		Record rec = getRecord(recordRow);
		if (rec != null) {
			Meta_data md = getMetaData(columnId, recordRow);
			int cnt = md.getChildrenCount();
			Object[] values =  new Object[cnt > 0 ? cnt : 1];
			if (cnt == 0) {
				values[0] = rec.getValue(columnId);
				// If decoding yields a non-String, the cast below throws. The catch then keeps the
				// decoded value and skips the default.
				if (values[0] instanceof String) {
					try {
						values[0] =  decode_value(rec, md, (String)values[0]);
						Object dv = md.getDefaultValue();
						if (!Strings.isEmpty(dv) && StringUtil.isBlank((String)values[0])) {
							values[0] =  dv;
						}
					} catch (Exception ex) {
						Assert.debug(ex);
					}
				}
			} else {
				int idx = 0;
				for (Meta_data child : md.getChildren()) {
					values[idx] = rec.getValue(child);

					try {
						values[idx] =  child.decode(values[idx]);
						if (values[idx] == null) {
							return null;
						}
					} catch (Exception ex) {
						Assert.debug(ex);
					}
					idx++;
				}
			}
			if (md.hasChildren()) {
				try {
					row = md.decode(values);
				} catch (Exception ex) {
					Assert.debug(ex);
				}
			} else {
				row = values[0];
			}
		}
		return row;
	}

	/**
	 * Only records backed by a Managed_document are decoded. Related fields pass through
	 * unchanged; other fields use the configuration's meta data of the same name, if any.
	 */
	private Object decode_value(final Record record, Meta_data mdinfo, String value) throws ConversionException {
		if (!(record.getDomainObject() instanceof Managed_document document)) {
			return value;
		}
		Managed_configuration config =  document.configuration();
		/*
		 * check if the field is a related field or not.
		 * If not, get MetaData from its MDO configuration
		 * and decode it:
		 */
		if (config.getRelationInfo(mdinfo.getName()) != null){
			return value;
		} else {
			Meta_data mdParent = config.getMetaData(mdinfo.getName());
			if (mdParent != null) {
				return mdParent.decode(value);
			} else {
				return value;
			}
		}
	}

	@Override
	public Data_model_loader current_loader() {
		return loaders.size() > 0 ? loaders.get(0) : null;
	}

	@Override
	public Data_model_loader loader(Data_model_loader loader) {

		Data_model_loader current_loader =  current_loader();
		// The current loader is dropped unless it is loading and not yet done. An active loader
		// stays at index 0, and the new one becomes the follow-up.
		if (current_loader != null
				&& ((!current_loader.is_loading() && !current_loader.isLoaded()) || current_loader.isLoaded())) {
			// current_loader is stopped or done => remove it now...
			loaders.remove(0);
		}
		if (loaders.size() == 2) {
			// replace the follow up loader with the new one:
			loaders.set(1, loader);
		} else {
			loaders.add(loader);
		}

		// The new loader is registered before the previous one is stopped and detached, so no
		// progress gap is left between them.
		if (loader != null) {
			loader.addProgressListener(message_listener);
			loader.addMessageListener(message_listener);
		}
		if (current_loader != null && current_loader != current_loader()){
			current_loader.stop_loading();
			current_loader.removeProgressListener(message_listener);
			current_loader.removeMessageListener(message_listener);
		}
		return loader;
	}

	/**
	 * Loads meta data only while no fields exist. A failed load leaves the map empty, so the next
	 * call tries again.
	 */
	protected void ensureMetaDataInitialized() {
		if (field_name_to_meta_Data.isEmpty()) {
			initializeMetaData();
		}
	}
	/*
	 * Loads the meta data via the current loader, if there is one.
	 */
	private boolean initializeMetaData() {
		if (current_loader() != null){
			try {
				current_loader().loadMetaData(this);
				return true;
			} catch (Exception ex) {
				Assert.debug(ex);
				return false;
			}
		}
		return false;
	}

	@Override
	public void setValue(String colName, Object value) {
		setValueImpl(colName, value);
	}

	protected void setValueImpl(String colName, Object value) {
		// EMPTY - overwrite in implementation
	}

	/**
	 * Notify listeners about data change
	 * @see Data_model_loader
	 */
	public void fireDataModelChanged() {
		fireDataModelChanged(new Data_model_event(this, Data_model_event.EventIdentifier.DATA_CHANGED));
	}

	/**
	 * Notify listeners about updated cell value.
	 *
	 * @param firstRow index of first row in the whole data set
	 * @param lastRow index of last row in the whole data set
	 * @param column name of the column that was changed
	 */
	public void fireValueChanged(int firstRow, int lastRow, String column) {
		fireDataModelChanged(new Data_model_event(
				this,
				Data_model_event.EventIdentifier.VALUE_CHANGED,
				firstRow,
				lastRow,
				column));
	}

	/**
	 * Notify listeners about updated records.
	 *
	 * @param firstRow index of first row in the whole data set
	 * @param lastRow index of last row in the whole data set
	 */
	public void fireRecordsUpdated(int firstRow, int lastRow) {
		fireDataModelChanged(new Data_model_event(
				this,
				Data_model_event.EventIdentifier.VALUE_CHANGED,
				firstRow,
				lastRow,
				null));
	}

	/**
	 * Notify listeners about inserted new records.
	 *
	 * @param firstRow index of first row in the whole data set
	 * @param lastRow index of last row in the whole data set
	 */
	public void fireRecordsInserted(int firstRow, int lastRow) {
		fireDataModelChanged(new Data_model_event(
				this,
				Data_model_event.EventIdentifier.RECORDS_INSERTED,
				firstRow,
				lastRow,
				null));
	}
	
	/**
	 * Notify listeners about delete of existing records.
	 *
	 * @param firstRow index of first row in the whole data set
	 * @param lastRow index of last row in the whole data set
	 */
	public void fireRecordsDeleted(int firstRow, int lastRow) {
		fireDataModelChanged(new Data_model_event(
				this,
				Data_model_event.EventIdentifier.RECORDS_DELETED,
				firstRow,
				lastRow,
				null));
	}

	/**
	 * Notify listeners about given model event
	 *
	 * @param evt event object
	 */
	public void fireDataModelChanged(Data_model_event evt) {
		for (Data_model_listener ml : this.listeners) {
			ml.on_data_model_changed(evt);
		}
	}

	public boolean has_listeners() {
		return listeners.iterator().hasNext();
	}

	@Override
	public void addDataModelListener(Data_model_listener listener) {
		listeners.add(listener);

	}

	@Override
	public void removeDataModelListener(Data_model_listener listener) {
		listeners.remove(listener);
	}

	protected void fireDataModelStructureChanged() {
		fireDataModelChanged(new Data_model_event(this, Data_model_event.EventIdentifier.STRUCTURE_CHANGED));
	}

	@Override
	public void sort_descriptor(SortDescriptor desc) {
		this.sortDescriptor = desc;
	}

	@Override
	public SortDescriptor getSortDescriptor() {
		return this.sortDescriptor;
	}

	@Override
	public boolean isSortingEnabled() {
		return false;
	}

	@Override
	public boolean isSortingEnabled(SortDescriptor info) {
		return false;
	}

	@Override
	public void setDefaultSortKey(String key) {
		this.defaultSortKey = key;
	}

	@Override
	public String getDefaultSortKey() {
		return this.defaultSortKey;
	}

	@Override
	public void setDefaultSortDir(int dir) {
		this.defaultSortDir = dir;
	}

	@Override
	public int getDefaultSortDir() {
		return this.defaultSortDir;
	}

	@Override
	public boolean hasFilterSupport() {
		return false;
	}

	@Override
	public void setFilterPattern(String expression) {
		// do nothing on default implementation
	}

	@Override
	public Iterator<Record> iterator() {
		return new Iterator<Record>() {
			
			// Size is captured when the iterator is created, so records added later are not
			// visited. next past the end returns null instead of throwing, and remove does
			// nothing.
			int index =  0;
			final int size =  getRecordCount();
			
			@Override
			public void remove() {
			}
			
			@Override
			public Record next() {
				return getRecord(index++);
			}
			
			@Override
			public boolean hasNext() {
				return index <  size;
			}
		}; // end new Iterator<Record>() {...}
	}

	private class MessageAdapter implements Progress_event_listener, Message_event_listener {
		@Override
		public void on_start_progress(Progress_event_object e) {
		}

		@Override
		public void on_progress_increment(Progress_event_object e) {

		}

		@Override
		public void on_progress_end(Progress_event_object e) {
			cleanup((Data_model_loader)e.getSource());
		}

		@Override
		public void on_progress_extent(Progress_event_object e) {

		}

		@Override
		public void on_message(Message_event_object e) {
			if (e.getThrowable() != null) {
				cleanup((Data_model_loader)e.getSource());
			}
		}
		
		/**
		 * The loader that finished is assumed to be at index 0. The follow-up only starts when one
		 * is queued; a lone loader stays in the list.
		 */
		private void cleanup(Data_model_loader loader) {
			loader.removeProgressListener(this);
			if (Data_model_base.this.loaders.size() > 1) {
				Data_model_base.this.loaders.remove(0);
				Data_model_base.this.loaders.get(0).start_loading(Data_model_base.this);

			}
		}

		@Override
		public void on_stop_progress(Progress_event_object e) {

		}
	};

	public static final List<WeakReference<ActionListener>> list = new ArrayList<>();
	
	public abstract class AbstractRecord implements Record {

		/**
		 * Stays -1 when the record is built from a domain object.
		 */
		private int	recordIndex = -1;
		private Object domainObject;
		private final Map<String, Object> properties = new HashMap<>();

		public AbstractRecord(int i) {
			this.recordIndex = i;
		}

		public AbstractRecord(Object domainObject) {
			this.domainObject = domainObject;
		}

		public abstract Object getData();

		public abstract Object getValue(Meta_data metaData);
		
		public Meta_data getMetaData(String name) {
			Meta_data metaData =  getDataModel().getMetaData(name);
			Assert.notNull(metaData, "%s: field not found %s", this.getClass().getName(), name);
			return metaData;
		}

		/**
		 * Get the domain object of this record; if none was given,
		 * the record data is returned.
		 * 
		 * @see Data_model.Record#getDomainObject()
		 */
		@Override
		public Object getDomainObject() {
			// Without an explicit domain object, the record data stands in for it.
			if (this.domainObject != null) {
				return this.domainObject;
			} else {
				return getData();
			}
		}

		@Override
		public ID getId() {
			return null;
		}

		/**
		 * Get the value of a generic property of this record.
		 * This can be any object that is associated with an arbitrary
		 * key String.
		 * 
		 * @param key the key string
		 * @return the associated property
		 * 
		 * @see Data_model.Record#getProperty(String)
		 */
		@Override
		public Object getProperty(String key) {
			return this.properties.get(key);
		}

		/**
		 * Set a generic property for this record.
		 * This can be any object that is associated with an 
		 * arbitrary key String.
		 * 
		 * @param key the key string
		 * @param property the property object
		 * 
		 * @see Data_model.Record#setProperty(String, Object)
		 */
		@Override
		public void setProperty(String key, Object property) {
			this.properties.put(key, property);
		}

		/**
		 * Get the class of this record's domain object.
		 * 
		 * @see Data_model.Record#getDomainObjectClass()
		 */
		public Class getDomainObjectClass() {
			Object dob =  getDomainObject();
			if (dob != null) {
				return dob.getClass();
			} else {
				return null;
			}
		}

		/**
		 * Test whether this record matches the given {@link Predicate}.
		 * 
		 * @see Data_model.Record#matches(Predicate)
		 */
		@Override
		public boolean matches(Predicate predicate) {
			return predicate.apply(this);
		}

		@Override
		public int getIndex() {
			return this.recordIndex;
		}

		protected void setIndex(int index) {
			this.recordIndex = index;
		}

		@Override
		public Data_model getDataModel() {
			return Data_model_base.this;
		}

		@Override
		public int compareTo(ID id) {
			// Unlike the interface default, a record without an id compares equal to every id
			// instead of dereferencing null.
			final ID myId = getId();
			return myId != null ? myId.compareTo(id) : 0;
		}

		@Override
		public Object getValue(String fieldName) {
			// If the assertion does not stop execution, an unknown field yields null.
			Meta_data md =  getMetaData(fieldName);
			Assert.notNull(md, "no fieldName %s available", fieldName);
			return md != null ? getValue(md) : null;
		}

		@Override
		public abstract void setValue(String fieldName, Object value);

	} // end AbstractRecord


	public abstract Record createRecord(int i);

	@Override
	public abstract Object getDomainData();

	/**
	 * Out-of-range indexes give null. Otherwise the record is built through loadRecord, which
	 * subclasses may override to cache.
	 */
	@Override
	public Record getRecord(int i) {
		if (i >= 0 && i <  this.getRecordCount()) {
			return loadRecord(i);
		}
		return null;
	}

	protected Record loadRecord(int i) {

		return createRecord(i);
	}

	@Override
	public Record getRecord(ID key) {
		// Linear scan in index order that builds each record until the first id match. It needs
		// non-null record ids.
		for (Record rec : this) {
			if (rec.getId().equals(key))
				return rec;
		}
		return null;
	}



}
