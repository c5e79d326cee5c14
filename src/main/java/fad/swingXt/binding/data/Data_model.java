package fad.swingXt.binding.data;

import fad.swingXt.Standard_selection_model;

/**
 * Describes a model to be viewed/edited in a View (Table, List, Grid, 
 * {@link Data_model_table_adapter}...).
 * 
 * It describes the features a client wrapper class needs to implement
 * in order to be able to be displayed in UI components like table or
 * list.
 */
public interface Data_model extends Meta_data_provider<Meta_data>, Iterable<Data_model.Record> {

	/**
	 * A record compares against an ID, not another record, so records can be searched by key. The
	 * default compareTo needs a non-null getId.
	 */
	public interface Record extends Comparable<ID> {

		Data_model getDataModel();
		
		Object getData();
		
		/**
		 * Get this record's domain object.
		 * 
		 * @return the domain object
		 */
		Object getDomainObject();

		Class<?> getDomainObjectClass();
		
		ID getId();

		int getIndex();

		Meta_data getMetaData(String name);
		
		Object getValue(Meta_data field);
		
		Object getValue(String fieldName);
	
		/**
		 * Set the value of a field.
		 * 
		 * @param name the name of the field
		 * @param value the value of the field
		 */
		public void setValue(String name, Object value);
		
		/**
		 * Get the value of a generic property of this record.
		 * This can be any object that is associated with an arbitrary
		 * key String.
		 * 
		 * @param key the key string
		 * @return the associated property
		 */
		public Object getProperty(String key);

		/**
		 * Set a generic property for this record.
		 * This can be any object that is associated with an 
		 * arbitrary key String.
		 * 
		 * @param key the key string
		 * @param property the property object
		 */
		public void setProperty(String key, Object property);

		/**
		 * Test whether this record matches the given Predicate.
		 * 
		 * @param predicate the predicate
		 * @return true if this record matches the predicate, false otherwise
		 */
		public boolean matches(Predicate predicate);
		
		public default int compareTo(ID id) {
			return getId().compareTo(id);
		}
	}

	void install_listeners();

	/**
	 * Get the domain data object.
	 * 
	 * @return the domain data object
	 */
	Object getDomainData();

	/**
	 * Get the current {@link Data_model_loader} for this data model.
	 * Note that there can be two loaders: the current one and the
	 * follow up loader.
	 * 
	 * @return the data model loader
	 */
	public Data_model_loader current_loader();
	
	/**
	 * Create a {@link Data_model_loader} for this data model.
	 * 
	 * @return the created data model loader
	 */
	public Data_model_loader create_loader();

	/**
	 * Installs a loader and returns the argument. The base keeps at most a current loader and one
	 * follow-up.
	 */
	public Data_model_loader loader(Data_model_loader loader);
	
	boolean hasLoadingSupport();

	/**
	 * Test whether it is possible to sort this data using the specified
	 * sort info.
	 * 
	 * @param info the sort info
	 * @return true if sorting is possible, false otherwise
	 */
	public boolean isSortingEnabled(SortDescriptor info);

	/**
	 * Set the sort descriptor of this data set.
	 * 
	 * @param info the sort info
	 */
	public void sort_descriptor(SortDescriptor info);

	public SortDescriptor getSortDescriptor();

	/**
	 * Test whether this data set can be sorted at all.
	 * 
	 * @return true if sorting is possible, false otherwise
	 */
	public boolean isSortingEnabled();

	boolean hasFilterSupport();
	
	public void setFilterPattern(String expression);
	
	/**
	 * No pattern is reported by default, so setFilterPattern need not store one.
	 */
	public default String getFilterPattern() {
		return null;
	}
	
	void removeFields();
	
	public void addField(Meta_data md);

	public void addFields(Meta_data[] fields);
	
	/**
	 * Out-of-range rows give null in the base rather than throwing.
	 */
	Record getRecord(int row);

	Record getRecord(ID id);

	/**
	 * @return the count of records this model is wrapping
	 */
	int getRecordCount();
	
	void add();
	
	public void addDataModelListener(Data_model_listener listener);

	public void removeDataModelListener(Data_model_listener listener);
	
	String getFieldName(int index);

	/**
	 * @return the id of this data model
	 */
	String getId();

	Object getValueAt(String name, int index);
	
	public void setValue(String name, Object value);
	
	public void setDefaultSortKey(String name);

	public void dispose();

	/**
	 * Null means the model offers no selection model; the base creates one lazily.
	 */
	public default Standard_selection_model selection_model() {
		return null;
	}

	@Deprecated
	public String getDefaultSortKey();

	/**
	 * Direction is 1 for ascending and -1 for descending.
	 */
	@Deprecated
	public void setDefaultSortDir(int dir);

	@Deprecated
	public int getDefaultSortDir();

	/**
	 * The base writes one row per record: its id plus every field, with null values written as
	 * empty strings.
	 */
	public String to_xml();
	public String to_json();

	/**
	 * Test whether this data model refers to the same data as another
	 * data model. The default implementation uses {@link #equals(Object)}.
	 * 
	 * @param data_model the data model to compare with
	 * @return true if this data model represent the same object; false otherwise
	 */
	public default boolean is_same(Data_model data_model) {
		return this.equals(data_model);
	}
}
