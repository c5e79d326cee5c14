/*
 * Registers IMAResolver under the key "ima" when the class is initialised.
 */
package net.evvemex.ima.resolve;

import managed_data.Managed_xsl_uri_resolver;

public class IMAResolver
    extends Managed_xsl_uri_resolver
{
  static {
    addResolver("ima",IMAResolver.class);
  }

  public IMAResolver(Object obj)
  {
    super(obj);
  }
}
