/*
 * Tabular model whose rows come from running the stored query. A QueryDataLoader, installed at
 * construction, fills the shared rows list. Each Row holds an id, an optional configuration name
 * and one value per field, stored in field-name order. Records are views onto rows by index: they
 * read the id and field values under a lock on the list, load the managed document named by the
 * id, and derive the implementation class from the row's configuration or from the loaded
 * document.
 */
package net.evvemex.ida.gui.data;

import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.binding.data.Data_model_loader;
import fad.swingXt.binding.data.ID;
import fad.swingXt.binding.data.Meta_data;
import fad.swingXt.binding.data.String_id;
import fad.util.Assert;
import fad.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.Managed_exception;

public class IDAQueryDataModel extends Data_model_base {

	private String xquery;
	private final Managed_document source;
	private String relationName;

	@Override
	public Data_model_loader create_loader() {
		return new QueryDataLoader();
	}

	/**
	 * Filled and replaced by QueryDataLoader. A record's index points straight into this list, and
	 * getDomainData hands out this same list.
	 */
	protected List<IDAQueryDataModel.Row> rows = new ArrayList<IDAQueryDataModel.Row>();

	String[] idPaths;
	String idSeparator;

	public IDAQueryDataModel(String xquery, Managed_document source) {
		this.source = source;
		setXQuery(xquery);

		loader(create_loader());
	}

	public Managed_document getSource() {
		return source;
	}

	public void setRelation(String relationName) {
		this.relationName = relationName;
	}

	public String getRelation() {
		return relationName;
	}

	public void setIdPaths(String[] idPaths, String idSeparator) {
		this.idSeparator = idSeparator;
		this.idPaths = idPaths;
	}

	String getCacheKey() {
		return StringUtil.md5Decode(getQuery().getBytes());
	}

	public void setXQuery(String xquery) {
		this.xquery = xquery;
	}

	public void clear() {
		clearRecordCache();
	};

	public void clearRecordCache() {
		rows.clear();
	}

	public String getQuery() {
		return xquery;
	}

	@Override
	public Data_model.Record createRecord(int indx) {
		return new QueryRecord(indx);
	}

	@Override
	public Object getDomainData() {
		return rows;
	}

	@Override
	public int getRecordCount() {
		return rows.size();
	}

	protected static class Row implements Comparable<Row> {
		public String_id id;
		public String config;
		public Object[] data;

		@Override
		public int compareTo(Row another) {
			return this.id.compareTo(another.id);
		}

	}

	@Override
	public String getId() {
		// Models with equal query strings report the same id.
		return String.valueOf(xquery.hashCode());
	}

	private class QueryRecord extends AbstractRecord {

		public QueryRecord(int indx) {
			super(indx);

		}

		@Override
		public Object getDomainObject() {
			ID id = getId();
			try {
				return Managed_document.load(id.toString());
			} catch (Exception e) {
				Assert.debug(e);
				return null;
			}
		}

		public Class getDomainObjectClass() {
			final Row row = (Row) getData();
			if (row == null) return null;

			final String_id id = row.id;
			final String config = row.config;
			Managed_configuration configuration;

			// A non-empty config name wins: its configuration is loaded directly, and a load
			// failure becomes a RuntimeException. Otherwise the document is loaded by id and its
			// own configuration is used, falling back to Managed_document.class when that load
			// fails.
			if (config != null && config.length() > 0) {
				try {
					configuration = Managed_configuration.load(config);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}

			else {
				try {
					Managed_document doc = Managed_document.load(id.toString());
					if (doc == null) return null;
					configuration = doc.configuration();
				} catch (Managed_exception e) {
					Assert.debug(e);
					configuration = null;
				}
			}
			if (configuration != null) return configuration.getImplementationClass();

			return Managed_document.class;
		}

		public Object getData() {
			// An index beyond the current list, for example after a reload has shrunk it, yields
			// null instead of throwing.
			if (getIndex() < rows.size() && rows.size() > 0) {
				return rows.get(getIndex());
			} else return null;
		}

		public void setValue(String field, Object val) {
		}

		public Object getValue(Meta_data meta_data) {
			String field_name = meta_data.getName();

			synchronized (rows) {

				IDAQueryDataModel.Row row = (IDAQueryDataModel.Row) getData();
				if (row == null) return null;
				for (String field : getFieldNames()) {
					if (field.equals(field_name)) break;
				}
				// The field's position among getFieldNames matches the slot the loader wrote it
				// to; for fields [name, date], asking for date gives index 1.
				int indx = 0;
				for (String field : getFieldNames())
					if (field.equals(field_name)) break;
					else indx++;
				return row.data[indx];
			}
		}

		public ID getId() {
			try {
				String_id si;

				synchronized (rows) {
					IDAQueryDataModel.Row row = (IDAQueryDataModel.Row) getData();
					si = row.id;
				}

				return si;
			} catch (Exception iobe) {
				Assert.debug(iobe);
				return null;
			}
		}

	}

}
