/*
 * Decides, for timed transformation, whether a model document must be transformed again. It takes
 * the newest save time across a fixed set of entity configurations and passes it to the inherited
 * check. The set is built once per constraint by create_entities, which subclasses override to
 * watch other configurations.
 */
package ima.controller;

import fusion.lang.Assert;

import java.util.HashSet;
import java.util.Set;

import managed_data.Managed_configuration;
import managed_data.Managed_transformation_chain;
import managed_data.Transform_constraint;

/**
 * Stellt für das zeitgesteuerte Transformieren alle relevanten Entity Typen
 * bereit.
 */
public class IMA_transform_constraint<E extends IMA_managed_document> extends Transform_constraint<E>
{
   protected IMA_transform_constraint(E model)
   {
      super(model);
   }

   private Set<Managed_configuration> entities;

   /**
    * Built on the first check and reused afterwards, so overrides of create_entities run once per
    * constraint.
    */
   private Set<Managed_configuration> insurance_entities()
   {
      if (entities == null)
      {
         entities = create_entities();
      }
      return entities;
   }

   /**
    * Each lookup is asserted non-null, so any configuration that cannot be found fails the first
    * check instead of being silently left out.
    */
   protected Set<Managed_configuration> create_entities()
   {
      Set<Managed_configuration> entities = new HashSet<>();

      entities.add(Assert.checkNotNull(Managed_configuration.forName("Person")));
      entities.add(Assert.checkNotNull(Managed_configuration.forName("Company")));
      entities.add(Assert.checkNotNull(Managed_configuration.forName("Contract")));
      entities.add(Assert.checkNotNull(Managed_configuration.forName("Asset")));
      entities.add(Assert.checkNotNull(Managed_configuration.forName("Damage")));
      entities.add(Assert.checkNotNull(Managed_configuration.forName("FollowUp")));
      entities.add(Assert.checkNotNull(Managed_configuration.forName("Broker")));
      entities.add(Assert.checkNotNull(Managed_configuration.forName("Product")));
      entities.add(Assert.checkNotNull(Managed_configuration.forName("Supplier")));
      entities.add(Assert.checkNotNull(Managed_configuration.forName("Preferences")));
      entities.add(Assert.checkNotNull(Managed_configuration.forName("Transfer")));

      entities.add(Assert.checkNotNull(Managed_configuration.config_by_path("evvemex/ima/mail/1.1/config.xml")));
      entities.add(Assert.checkNotNull(Managed_configuration.config_by_path("evvemex/ima/note/1.1/config.xml")));

      entities.add(Assert.checkNotNull(Managed_configuration.config_by_path("evvemex/ima/note/beratung/sparte/1.1/config.xml")));
      entities.add(Assert.checkNotNull(Managed_configuration.config_by_path("evvemex/ima/note/beratung/scoring/1.1/config.xml")));

      entities.add(Assert.checkNotNull(Managed_configuration.config_by_path("evvemex/ima/contract/evb/2/config.xml")));
      entities.add(Assert.checkNotNull(Managed_configuration.config_by_path("evvemex/ima/config/discount/1.1/config.xml")));

      return entities;
   }

   @Override
   protected boolean transformation_required(Managed_transformation_chain chain, E model_document)
   {
      // Starts at 0, which is the anchor passed on when none of the configurations has a save
      // time.
      long last_transformation_anchor = 0;
      for (Managed_configuration conf : insurance_entities())
      {
         // The -1 is never used, since absent times leave the anchor unchanged. For example, save
         // times 1000, none and 1500 give an anchor of 1500.
         long save_latime = conf.save_time().isPresent() ? conf.save_time().get() : - 1;
         last_transformation_anchor = conf.save_time().isPresent() ? Math.max(last_transformation_anchor, save_latime) : last_transformation_anchor;
      }
      return transformation_required(model_document, last_transformation_anchor);
   }

   @Override
   protected void on_update_transformation_anchor(long anchor)
   {
      // Only delegates, adding no behaviour of its own.
      super.on_update_transformation_anchor(anchor);
   }
}
