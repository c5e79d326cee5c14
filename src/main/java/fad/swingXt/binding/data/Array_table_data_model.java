package fad.swingXt.binding.data;

import java.io.IOException;
import java.io.StringWriter;

import core.JSON_Array;
import core.JSON_Object;
import galteza.container.Array_table;
import fusion.lang.Strings;
import ixrerix.XML_writer;

/**
 * A data model over a table a loader fills: each row is a record, each column a field.
 */
public abstract class Array_table_data_model<R, C, V> extends Data_model_base {

	protected Array_table<R, C, V> backing_array_table = new Array_table<R, C, V>();

	public Array_table_data_model() {
		super();
	}

	/** The loaded table replaces the model's rows. */
	public void insert(Array_table<R, C, V> table) {
		synchronized (this) {
			Array_table<R, C, V> t = new Array_table<R, C, V>();
			t.insert(table);
			backing_array_table = t;
		}
		fireDataModelChanged();
	}

	@Override
	public Array_table<R, C, V> getDomainData() {
		return backing_array_table;
	}

	@Override
	public int getRecordCount() {
		return backing_array_table.rowKeys().size();
	}

	@Override
	public Data_model.Record createRecord(int i) {
		return new Array_table_record(i);
	}

	/** The model as JSON, with the records the filter model lets through. */
	public String to_json(Filter_data_model filter) {
		JSON_Array array = new JSON_Array();
		for (int i = 0; i < filter.getRecordCount(); i++) {
			Data_model.Record rec = filter.getRecord(i);
			JSON_Object o = new JSON_Object();
			o.add_value("id", String.valueOf(rec.getId()));
			for (Meta_data md : getMetaDataList())
				o.add_value(md.getName(), Strings.nullToEmpty(rec.getValue(md)));
			array.add_element(o);
		}
		return array.to_string();
	}

	/** The model as XML, with the records the filter model lets through. */
	public String to_xml(Filter_data_model filter) {
		StringWriter writer = new StringWriter();
		XML_writer xml = new XML_writer(writer);
		try {
			xml.writeStartDocument(true);
			xml.writeStartElement("data");
			xml.writeAttributeString("id", getId());
			for (int i = 0; i < filter.getRecordCount(); i++) {
				Data_model.Record rec = filter.getRecord(i);
				xml.writeStartElement("row");
				xml.writeAttributeString("id", String.valueOf(rec.getId()));
				for (Meta_data md : getMetaDataList())
					xml.writeElementString(md.getName(), Strings.nullToEmpty(rec.getValue(md)));
				xml.writeEndElement();
			}
			xml.writeEndElement();
			return writer.toString();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The record of a row: its id is the row key, its values the cells of the row. */
	protected class Array_table_record extends AbstractRecord {

		public Array_table_record(int index) {
			super(index);
		}

		private R key() {
			int i = getIndex();
			return i >= 0 && i < backing_array_table.rowKeys().size() ? backing_array_table.rowKeys().at(i) : null;
		}

		@Override
		public Object getData() {
			R key = key();
			return key == null ? null : backing_array_table.row(key);
		}

		@Override
		public ID getId() {
			R key = key();
			return key == null ? null : new String_id(key.toString());
		}

		@Override
		public Object getValue(Meta_data metaData) {
			R key = key();
			return key == null || metaData == null ? null : backing_array_table.at(key, metaData.getName());
		}

		@SuppressWarnings("unchecked")
		@Override
		public void setValue(String fieldName, Object value) {
			R key = key();
			if (key != null) {
				backing_array_table.set(key, (C) fieldName, (V) value);
				fireRecordsUpdated(getIndex(), getIndex());
			}
		}
	}
}
