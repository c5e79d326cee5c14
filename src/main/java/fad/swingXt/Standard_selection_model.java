package fad.swingXt;

import javax.swing.DefaultListSelectionModel;

import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.filter.Selection_handler;

/**
 * The selection model a data model brings along: the selection of its records in a table, with
 * the handler that keeps it in step with the table's filters (loaders lock it while they load).
 */
public class Standard_selection_model extends DefaultListSelectionModel {

	private static final long serialVersionUID = 1L;

	private final Data_model_base data_model;
	private Selection_handler selection_handler;

	public Standard_selection_model(Data_model_base data_model) {
		this.data_model = data_model;
	}

	public Data_model_base data_model() {
		return data_model;
	}

	public Selection_handler selection_handler() {
		return selection_handler;
	}

	public void selection_handler(Selection_handler handler) {
		this.selection_handler = handler;
	}
}
