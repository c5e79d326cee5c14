package net.evvemex.xml.xslt.resolve;

import static org.junit.Assert.assertEquals;

import managed_data.Managed_xsl_uri_resolver;

import org.junit.Test;

public class IMA_xsl_uri_resolverTest
{
	@Test
	public void hands_a_registered_scheme_to_its_resolver()
	{
		Managed_xsl_uri_resolver.addResolver("math", MathURIResolver.class);
		assertEquals("<r>1024.0</r>", IMA_xsl_uri_resolver.createDefaultResolver().resolve("math:pow,2,y=10", ""));
	}
}
