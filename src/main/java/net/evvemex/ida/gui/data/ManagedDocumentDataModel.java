/*
 * List-backed table model in which record i is the managed document at position i of the list,
 * serving as both data and domain object.
 */
package net.evvemex.ida.gui.data;

import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.binding.data.Data_model_loader;
import fad.swingXt.binding.data.ID;
import fad.swingXt.binding.data.ListDataModel;
import fad.swingXt.binding.data.Meta_data;

import java.util.List;

import managed_data.Managed_document;
import managed_data.Managed_relation_list;

public class ManagedDocumentDataModel extends ListDataModel<Managed_document> {

	public ManagedDocumentDataModel(List<Managed_document> data) {
		super(data);
	}

	@Override
	public Data_model_loader create_loader() {
		// No loader: the data is the list passed in.
		return null;
	}

	@Override
	public void add() {
		List<Managed_document> list = getDomainData();

		// A row is added only when the list is a relation list that creates a document; a null
		// result adds nothing.
		if (list instanceof Managed_relation_list) {
			Managed_document ido = ((Managed_relation_list) list).create();
			if (ido != null) list.add(ido);
		}

	}

	public Data_model.Record createRecord(int indx) {
		return new ManagedDocumentRecord(indx);
	}

	private class ManagedDocumentRecord extends Data_model_base.AbstractRecord {

		public ManagedDocumentRecord(int indx) {
			super(indx);
		}

		public void setValue(String field, Object val) {
		}

		@Override
		public ID getId() {

			return getDomainData().get(getIndex()).id();
		}

		@Override
		public Object getValue(Meta_data meta_data) {
			Object val = null;

			try {
				// Lookup failures are swallowed and read as null.
				val = getValue(meta_data.getName());

			} catch (Exception e) {
				
			}
			return val;
		}

		public Object getData() {
			return getDomainData().get(getIndex());
		}

		@Override
		public Object getDomainObject() {
			return getData();
		}

		@Override
		public Class getDomainObjectClass() {
			// The runtime class of the document at this index.
			return getData().getClass();
		}

	}

}
