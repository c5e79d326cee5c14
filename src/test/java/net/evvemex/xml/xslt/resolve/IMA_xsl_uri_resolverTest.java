/*
 * Two checks of XSL resolution. A scheme registered with Managed_xsl_uri_resolver is answered by
 * its resolver class through IMA's default resolver. Resources.getResource finds a file of the
 * same name separately through each of two class loaders.
 */
package net.evvemex.xml.xslt.resolve;

import static org.junit.Assert.assertEquals;

import fad.lang.Resources;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import managed_data.Managed_xsl_uri_resolver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IMA_xsl_uri_resolverTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void hands_a_registered_scheme_to_its_resolver()
	{
		// The registration is static, so it stays in place for the rest of the JVM.
		Managed_xsl_uri_resolver.addResolver("math", MathURIResolver.class);
		// pow of 2 with y=10 gives 1024.0, returned wrapped in an r element.
		assertEquals("<r>1024.0</r>", IMA_xsl_uri_resolver.createDefaultResolver().resolve("math:pow,2,y=10", ""));
	}

	@Test
	public void a_relative_name_is_looked_up_through_each_callers_loader() throws Exception
	{
		// the resolver's last look-up, fad.lang.Resources: the same name, each caller with a loader of its own
		for ( int i = 0; i < 2; i++ )
		{
			File dir = tmp.newFolder();
			Files.writeString(new File(dir, "gleich.xsl").toPath(), "<xsl:stylesheet/>");
			// A null parent means each loader sees only its own folder. The expected URL is that
			// folder's file, so a look-up that reused the first answer for the same name would
			// fail on the second pass.
			URLClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, null);
			assertEquals(new File(dir, "gleich.xsl").toURI().toURL().toString(), Resources.getResource(loader, "gleich.xsl").toString());
		}
	}
}
