/*
 * Lets a component hold a Filterline, accept added filters and expose its data model.
 */
package fad.swingXt.filter;

import fad.swingXt.binding.data.Data_model;

public interface Filterable {
	public void setFilters( Filterline filters);
	public Filterline getFilters();
	public void addFilter( Filter... filter);
	public Data_model data_model();
}
