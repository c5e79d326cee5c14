/*
 * Fills an IDAQueryDataModel by running its query through the default context's first query
 * service. Each returned node becomes a row holding one XPath text per field and an id built from
 * the model's id paths or from the node's @id. start_loading resets the model's rows and notifies
 * before the base loader runs. readData publishes progress every 250 ms and, when finished, stores
 * the rows in the IDACache data cache with the store's modification anchor as the lwa property.
 */
package net.evvemex.ida.gui.data;

import fad.oldcache.CacheElement;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Data_model_loader;
import fad.swingXt.binding.data.String_id;
import fad.xml.IDACache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import managed_data.Managed_context;

import ixrerix.XML_node;

public class QueryDataLoader extends Data_model_loader {

	private int fieldCount = 0;
	private Set<String> fieldNames;
	/**
	 * Modification anchor at the last completed read. shouldReload reports true once the store's
	 * anchor moves past it, so before any load any positive anchor asks for a reload.
	 */
	private long lwa;
	private final int insertedStart = -1;
	private final int insertedEnd = 0;

	@Override
	public void start_loading(Data_model model) {

		try {

			// loadData and readData reach the model through this field, so start_loading must run
			// first.
			qdm = ((IDAQueryDataModel) cast(model));

			Managed_context mcontext = Managed_context.getDefaultContext();

			long anchor = mcontext.getDefaultPersistentStore().modification_anchor();

			// Reset so loadData does not end progress before the new read completes.
			complete = false;

			fieldCount = model.getFieldCount();
			fieldNames = model.getFieldNames();

			final String key = qdm.getCacheKey();

			CacheElement ce = null;

			if (ce != null) {
				if (anchor <= (Long) ce.getProperty("lwa")) {

					synchronized (qdm) {
						qdm.rows = new ArrayList<IDAQueryDataModel.Row>();

						List<IDAQueryDataModel.Row> data = (List<IDAQueryDataModel.Row>) ce.getValue();

						for (int k = 0; k < data.size(); k++)
							qdm.rows.add(data.get(k));
					}

					qdm.fireDataModelChanged();
					fireProgressEnded();

					return;
				}
			}

			else // CLEAR so we can do a real load
			{
				qdm.rows = new ArrayList<IDAQueryDataModel.Row>();
				qdm.fireDataModelChanged();
			}

			super.start_loading(model);
		}

		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private boolean complete = false;
	private IDAQueryDataModel qdm;

	public boolean shouldReload() {
		return Managed_context.getDefaultContext().getDefaultPersistentStore().modification_anchor() > lwa;
	}

	@Override
	protected void loadData(Data_model model) {
		try {
			this.qdm.fireDataModelChanged();

			// Progress ends only after a full read; partial publishes just notify listeners.
			if (complete) fireProgressEnded();
		}

		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected void loadMetaData(Data_model model) {
	}

	@Override
	protected void readData(Data_model dm) throws IOException {
		final IDAQueryDataModel model = (IDAQueryDataModel) dm;
		fieldCount = model.getFieldCount();
		fieldNames = model.getFieldNames();

		if (fieldCount == 0) throw new IOException("cannot load data when field count is 0");

		int row_index = 0;
		final StringBuffer buffer = new StringBuffer();

		model.clearRecordCache();

		// The rows are also cleared under the list's lock, the same lock that records take while
		// reading.
		synchronized (model.rows) {
			model.rows.clear();
			model.clearRecordCache();
		}

		List nodes = null;
		XML_node n = null;
		String query = model.getQuery();
		IDAQueryDataModel.Row row_data = null;

		try {
			nodes = Managed_context.getDefaultContext().getFirstQueryService().queryDocuments(query);
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}

		long start = System.currentTimeMillis();

		// apply XPath on these
		for (int i = 0; i < nodes.size(); i++) {
			// A stopped load publishes the rows read so far, but neither marks completion nor
			// caches them.
			if (terminateImmediately()) {
				model.fireDataModelChanged();
				return;
			}

			n = (XML_node) nodes.get(i);
			row_data = new IDAQueryDataModel.Row();
			row_data.data = new Object[fieldNames.size()];

			int count = 0;
			// Values go in getFieldNames order, the same order IDAQueryDataModel.getValue counts
			// through to find a field's slot.
			for (String field : fieldNames) {
				String fieldpath = model.getMetaData(field).getPath();

				row_data.data[count] = n.xpath_text(fieldpath);
				count++;
			}

			String[] idpaths = model.idPaths;
			String idsep = model.idSeparator;

			buffer.delete(0, buffer.length());

			if (idpaths != null) {
				int count2 = 0;
				// Path texts are joined with the separator only between them, so texts x and y
				// with separator / give x/y.
				for (String p : idpaths) {
					buffer.append(n.xpath_text(p));

					if (count2 + 1 < idpaths.length) buffer.append(idsep);
					count2++;
				}
			}

			row_data.id = new String_id(buffer.toString());

			// An empty id, e.g. when there are no id paths, falls back to the @id attribute.
			if (row_data.id.toString().length() == 0) row_data.id = new String_id(n.xpath_text("@id"));

			qdm.rows.add(row_data);

			fireProgressIncremented(1);

			row_index++;

			long current = System.currentTimeMillis();

			if ((current - start) >= 250) // every 250 ms publish the rows loaded so far
			{
				scheduleLoad(model);
				start = System.currentTimeMillis();
			}
		}

		complete = true;

		// remember the modification anchor the data was loaded at
		long modify = Managed_context.getDefaultContext().getDefaultPersistentStore().modification_anchor();
		final String key = qdm.getCacheKey();
		// The cached value is the model's own rows list, tagged with the anchor read after the
		// query.
		IDACache.getDataCache().put(key, qdm.getDomainData()).putProperty("lwa", modify);
		lwa = modify;

		scheduleLoad(model);
	}

	public boolean isLoaded() {
		return complete;
	}

	@Override
	protected void load_data_finished(Data_model model) {
		loadData(model);
	}
}
