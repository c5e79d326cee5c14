/*
 * Supplies an Investment_center constraint whose entity set holds the License, News and Broker
 * configurations. Each is looked up by name and checked non-null, so a missing configuration fails
 * when the set is built.
 */
package ima.controller;

import fusion.lang.Assert;

import java.util.HashSet;
import java.util.Set;

import managed_data.Managed_configuration;

public class Investment_center_transform_constraint
  extends IMA_transform_constraint<Investment_center>
{
  protected Investment_center_transform_constraint ( Investment_center object )
  {
     super ( object );
  }

  @Override protected Set<Managed_configuration> create_entities ()
  {
     Set<Managed_configuration> entities = new HashSet<> ();
     entities.add ( Assert.checkNotNull ( Managed_configuration.forName ( "License" ) ) );  
     entities.add ( Assert.checkNotNull ( Managed_configuration.forName ( "News" ) ) );  
     entities.add ( Assert.checkNotNull ( Managed_configuration.forName ( "Broker" ) ) );  
     
     return entities;
  }
}
