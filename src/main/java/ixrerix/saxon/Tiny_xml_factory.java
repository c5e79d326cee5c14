package ixrerix.saxon;

import java.io.IOException;

import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyDocumentImpl;

import org.xml.sax.InputSource;

import fad.xml.dom.XSL_20_transformer;

import ixrerix.Xml;
import ixrerix.XmlDocument;
import ixrerix.XmlFactory;

/**
 * Creates Saxon tiny trees, all in the one configuration that the XSLT layer compiles its
 * stylesheets in, so that trees and stylesheets mix.
 */
public class Tiny_xml_factory implements XmlFactory
{
	public static Configuration getGlobalConfiguration() { return XSL_20_transformer.config; }

	@Override public XmlDocument createDocument(InputSource source) throws IOException
	{
		try
		{
			SAXSource sax_source = new SAXSource(Xml.create_xml_reader(), source);
			sax_source.setSystemId(source.getSystemId());
			return new Tiny_document((TinyDocumentImpl)
					getGlobalConfiguration().buildDocumentTree(sax_source).getRootNode());
		}
		catch (XPathException e) { throw new IOException(e.getMessage(), e); }
	}

	/** A tiny tree can't grow, so an "empty" one holds an empty root element r. */
	@Override public XmlDocument createDocument()
	{
		try { return Xml.load("<r/>", Xml.DocumentType.TINY_TREE); }
		catch (IOException e) { throw new IllegalStateException(e); }
	}
}
