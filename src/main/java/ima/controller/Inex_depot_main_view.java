/*
 * Adds the last depot sync timestamp, read from the application's "Depots" memento entry, to the
 * job parameters before the base pre-transform runs, then returns true.
 */
package ima.controller;

import fad.app.impl.Application;

import java.util.Map;

import managed_data.Abstract_document;
import managed_data.Managed_transformation_chain;

public class Inex_depot_main_view extends IMA_managed_document
{
  @Override
  public boolean on_pre_transform(Managed_transformation_chain chain, Abstract_document _doc, Map<Object, Object> _job_params, boolean from_data_view)
  {
    _job_params.put("depot_last_sync_timestamp", Application.getInstance().getMemento().getChild("Depots",true).getString("lastSync"));
      
    super.on_pre_transform(chain, _doc, _job_params, from_data_view);
    return true;
  }
}
