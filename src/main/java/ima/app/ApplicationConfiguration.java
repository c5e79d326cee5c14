/*
 * Sets up the application and, in the constructor, installs an ImaFileResolver for this vendor and
 * name as the managed file resolver. The reading overrides pass file and URL requests to whatever
 * Managed_configuration.file_resolver() returns.
 */
package ima.app;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import managed_data.Managed_configuration;
import managed_data.Managed_file_resolver;

public class ApplicationConfiguration extends fad.app.impl.ApplicationConfiguration
{
 public ApplicationConfiguration(final String vendor, final String name)
 {
  super(vendor, name);

  // set  custom resolver
  Managed_file_resolver.setManagedResolver(new ImaFileResolver(vendor, name));
 }

 /**
  * Returns the resolver held by Managed_file_resolver, not a field of this object.
  */
 public Managed_file_resolver file_resolver()
 {
  return Managed_file_resolver.getResolver();
 }

 @Override
 public String readFile(final File file) throws IOException
 {
  return Managed_configuration.file_resolver().readFile(file);
 }

 @Override
 public InputStream getInputStream(final URL url) throws IOException
 {
  return Managed_configuration.file_resolver().getInputStream(url);
 }

 @Override
 public InputStream getInputStream(final File file) throws IOException
 {
  return Managed_configuration.file_resolver().getInputStream(file);
 }
}
