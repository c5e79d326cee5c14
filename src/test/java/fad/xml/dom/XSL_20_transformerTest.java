/*
 * Exercises XSL_transformer on XSLT 2.0 stylesheets that are written to temporary files and
 * applied to a small order with two items. Each test compiles a stylesheet, optionally sets a
 * parameter, resolver or SAX receiver before transforming, and reads the result as a
 * Tiny_document. Together they cover stylesheet parameters, documents fetched through a custom URI
 * resolver, the in:eval extension, result streaming and error propagation.
 */
package fad.xml.dom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import fad.cache.api.CacheCoordinator;
import fad.xml.Saxon_transformer_factory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import ixrerix.Xml;
import ixrerix.XmlDocument;
import ixrerix.saxon.Tiny_document;

public class XSL_20_transformerTest
{
	/** Answers arg:answer,factor=n with &lt;r&gt;7*n&lt;/r&gt;. */
	public static class Answer_resolver extends XSL_uri_resolver
	{
		public Answer_resolver()
		{
			super((CacheCoordinator)null);
		}

		public Object answer(Map<String, String> parameters)
		{
			return "<r>" + 7 * Integer.parseInt(parameters.get("factor")) + "</r>";
		}
	}

	/**
	 * Declares the in prefix, which in:eval needs, around the given templates; the temporary file
	 * is removed when the JVM exits.
	 */
	private static Stylesheet stylesheet(String templates) throws IOException
	{
		File f = File.createTempFile("p3-", ".xsl");
		f.deleteOnExit();
		Files.write(f.toPath(), ("<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
				+ " xmlns:in='http://xslt.example/ns'>" + templates + "</xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
		return new Stylesheet(f);
	}

	private static XmlDocument order(Xml.DocumentType type) throws IOException
	{
		return Xml.load("<order xmlns:p='urn:p'><item>1</item><item>2</item></order>", type);
	}

	@Test
	public void transforms_with_parameters_and_resolved_documents() throws Exception
	{
		// The parameter has no default, so the value must come from setParameter;
		// document('arg:answer,factor=6') goes through Answer_resolver, giving <r>42</r>, and
		// count(order/item) is 2.
		XSL_transformer t = XSL_transformer.create(stylesheet("<xsl:param name='greeting'/>"
				+ "<xsl:template match='/'><out g='{$greeting}' n='{count(order/item)}'>"
				+ "<xsl:value-of select=\"document('arg:answer,factor=6')/r\"/></out></xsl:template>"));
		t.setParameter("greeting", "hello");
		t.setURIResolver(new Answer_resolver());
		// Repeats the transform for every input tree kind, so the result must not depend on how
		// the order was loaded.
		for (Xml.DocumentType type : Xml.DocumentType.values())
		{
			Tiny_document out = t.transform(order(type), Tiny_document.class);
			assertEquals("hello", out.attr_val("g"));
			assertEquals("2", out.attr_val("n"));
			assertEquals("42", out.text());
		}
	}

	@Test
	public void in_eval_evaluates_an_xpath_built_at_run_time() throws Exception
	{
		// The expression is only known at run time as "sum(item)"; evaluated with order as
		// context, it gives 1 + 2 = 3.
		XSL_transformer t = XSL_transformer.create(stylesheet("<xsl:template match='/'>"
				+ "<out><xsl:value-of select=\"in:eval(order, concat('sum(', 'item', ')'))\"/></out></xsl:template>"));
		assertEquals("3", t.transform(order(Xml.DocumentType.TINY_TREE), Tiny_document.class).text());
	}

	@Test
	public void sax_receivers_get_the_result_as_it_is_built() throws Exception
	{
		// the program's own factory is the one that hands the result to the receivers
		assertEquals(Saxon_transformer_factory.class, XSL_transformer.preferred_transformer_factory());
		XSL_transformer t = XSL_transformer.create(stylesheet("<xsl:template match='/'>"
				+ "<out><xsl:copy-of select='order/item'/></out></xsl:template>"));
		List<String> names = new ArrayList<>();
		t.receiver(new DefaultHandler()
		{
			@Override
			public void startElement(String uri, String local_name, String qname, Attributes atts)
			{
				// Records only element starts, so the list shows the order in which the result
				// elements were built.
				names.add(local_name);
			}
		});
		Tiny_document out = t.transform(order(Xml.DocumentType.TINY_TREE), Tiny_document.class);
		// The root element comes first, then the two copied items; the result text concatenates
		// the items' "1" and "2".
		assertEquals("[out, item, item]", names.toString());
		assertEquals("12", out.text());
	}

	@Test
	public void a_failing_stylesheet_reaches_the_caller_as_XSLException() throws Exception
	{
		// error() raises a dynamic error during the transform; fail is reached only if transform
		// returns normally.
		XSL_transformer t = XSL_transformer.create(stylesheet("<xsl:template match='/'>"
				+ "<xsl:value-of select=\"error(QName('urn:p', 'p:failed'), 'no way')\"/></xsl:template>"));
		try
		{
			t.transform(order(Xml.DocumentType.JAXP_TREE), Tiny_document.class);
			fail("the stylesheet failed");
		}
		catch (XSLException expected)
		{
		}
	}
}
