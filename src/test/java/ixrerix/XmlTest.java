/*
 * Exercises the ixrerix XML layer through both document types. It loads strings, queries them with
 * XPath, edits a JAXP tree and reads back its serialized form, and builds unique positional paths.
 * It also shows that tiny tree nodes refuse changes unless copied. The remaining tests cover parse
 * errors surfacing as IOException, escaping by XML_writer, and the encoding that Xml_input_stream
 * reads from a declaration. Most tests start from the shared ORDER string.
 */
package ixrerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;

import fad.xml.XMLUtil;

import ixrerix.saxon.Tiny_document;

public class XmlTest
{
	/**
	 * The id attribute is padded with spaces and the second item holds an escaped ampersand;
	 * attr_val returns the id trimmed to "7", while tiny tree getElementById still needs " 7 ".
	 */
	private static final String ORDER = "<order id=' 7 '><item n='a'>1</item><item n='b'>2 &amp; 3</item></order>";

	@Test
	public void jaxp_tree_is_parsed_queried_changed_and_written_back() throws IOException
	{
		XmlDocument doc = Xml.load(ORDER, Xml.DocumentType.JAXP_TREE);
		assertEquals("7", doc.attr_val("id"));
		assertEquals("2 & 3", doc.xpath_text("/order/item[@n='b']"));
		assertEquals(2, doc.xpath("/order/item").size());

		// After these three edits the items are a with text 5 and then c, since b is removed, so
		// the reloaded copy has two children with c second.
		doc.xpath_elem("/order/item[@n='a']").setText("5");
		doc.append_element("item").attr_val("n", "c");
		doc.xpath_elem("/order/item[@n='b']").remove();

		XmlDocument again = Xml.load(doc.serialize(), Xml.DocumentType.JAXP_TREE);
		assertEquals("5", again.xpath_text("/order/item[1]"));
		assertEquals("c", again.xpath_text("/order/item[2]/@n"));
		assertEquals(2, again.child_elements().size());
		assertEquals("item", again.element_iterator().next().getName());
		// Each step of the unique path carries a one-based position, starting at the root element.
		assertEquals("/order[1]/item[2]", Xml.unique_xpath(again.xpath_elem("//item[@n='c']")));
		again.xpath_elem("//item[@n='c']").attr_val("id", "k");
		assertEquals("c", again.getElementById("k").attr_val("n"));
	}

	@Test
	public void a_relative_path_is_made_below_the_given_element() throws IOException
	{
		XmlDocument doc = Xml.load(ORDER, Xml.DocumentType.JAXP_TREE);
		XMLUtil.pathToXml(doc.xpath_elem("/order/item[@n='a']"), "note/text", null);
		assertEquals(1, doc.xpath("/order/item[@n='a']/note/text").size());
	}

	@Test
	public void tiny_tree_is_queried_from_its_document_node_and_changed_only_as_a_copy() throws IOException
	{
		XmlDocument doc = Xml.load(ORDER, Xml.DocumentType.TINY_TREE);
		assertTrue(doc instanceof Tiny_document);
		assertEquals("7", doc.attr_val("id"));
		// The tiny tree is queried from its document node, so relative paths begin with "order"
		// instead of "/order".
		assertEquals("2 & 3", doc.xpath_text("order/item[2]"));
		assertEquals(2, doc.xpath("order/item").size());
		assertEquals("order", doc.getElementById(" 7 ").getName());
		assertEquals("a,b", doc.child_elements().stream().map(e -> e.attr_val("n")).collect(Collectors.joining(",")));

		XML_element b = doc.xpath_elem("//item[@n='b']");
		assertEquals("order", b.parent().getName());
		assertEquals("/order[1]/item[2]", Xml.unique_xpath(b));
		try
		{
			// Changing a tiny tree node throws UnsupportedOperationException; only the copy made
			// below accepts changes.
			b.attr_val("n", "x");
			fail("a tiny tree is read-only");
		}
		catch (UnsupportedOperationException expected)
		{
		}
		XML_element copy = (XML_element)b.copy();
		copy.attr_val("n", "x");
		assertEquals("<item n=\"x\">2 &amp; 3</item>", copy.serialize());
	}

	@Test
	public void malformed_input_reaches_the_caller_as_IOException()
	{
		// Every document type must turn the parse error into an IOException.
		for (Xml.DocumentType type : Xml.DocumentType.values())
		{
			try
			{
				Xml.load("<a><b></a>", type);
				fail(type + " parsed malformed XML");
			}
			catch (IOException expected)
			{
			}
		}
	}

	@Test
	public void writer_escapes_and_closes_empty_elements() throws IOException
	{
		StringWriter out = new StringWriter();
		XML_writer w = new XML_writer(out);
		w.writeStartDocument();
		w.writeStartElement("r");
		w.writeAttributeString("q", "a\"<b");
		// An empty element string is written self-closed as <e/>.
		w.writeElementString("e", "");
		w.writeString("x & y");
		w.writeEndElement();
		assertEquals("<r q=\"a&quot;&lt;b\"><e/>x &amp; y</r>", out.toString());
		// Loading the output back unescapes &quot; and &lt; to the original value.
		assertEquals("a\"<b", Xml.load(out.toString(), Xml.DocumentType.TINY_TREE).attr_val("q"));
	}

	@Test
	public void input_stream_tells_the_encoding_of_its_declaration() throws IOException
	{
		// The euro sign is encoded in ISO-8859-15; the stream must report the declared charset and
		// still hand out every byte, so reading the declaration consumes none.
		byte[] bytes = "<?xml version='1.0' encoding='ISO-8859-15'?><r>\u20ac</r>".getBytes("ISO-8859-15");
		Xml_input_stream in = new Xml_input_stream(new ByteArrayInputStream(bytes));
		assertEquals(Charset.forName("ISO-8859-15"), in.encoding());
		assertTrue(Arrays.equals(bytes, in.readAllBytes()));
	}
}
