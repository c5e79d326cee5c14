/*
 * Extends Binding with lifecycle calls and access to its data model.
 */
package fad.swingXt.binding;

import fad.swingXt.binding.data.Data_model;

public interface NewBinding extends Binding {
	public void initialize();
	public void release();
	public void setDataModel(Data_model dm);
	public Data_model getDataModel();

}
