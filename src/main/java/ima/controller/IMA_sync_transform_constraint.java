/*
 * Limits the timed-transformation check to the Conflict configuration, so only that
 * configuration's latest save time is compared with the document's transformation anchor.
 */
package ima.controller;

import fusion.lang.Assert;

import java.util.HashSet;
import java.util.Set;

import managed_data.Managed_configuration;

public class IMA_sync_transform_constraint<E extends IMA_managed_document> extends IMA_transform_constraint<E>
{
   protected IMA_sync_transform_constraint(E model)
   {
      super(model);
   }

   @Override
   protected Set<Managed_configuration> create_entities()
   {
      Set<Managed_configuration> entities = new HashSet<>();
      // The assertion fails when Conflict is not a known configuration.
      entities.add(Assert.checkNotNull(Managed_configuration.forName("Conflict")));
      return entities;
   }

}
