/*
 * Rewrites a managed XML document through XSL stylesheets. It first reads only the first element's
 * config attribute to find the document's managed configuration. It then runs the 'check' template
 * over the full input and, if a reduce.xsl exists for the entity, runs that too on the result.
 * Input comes from a byte array or a file, and a file is opened twice. repair_required only
 * compares the size with a 1 MiB threshold.
 */
package net.evvemex.ima;

import fad.util.BeanUtil;
import fad.xml.dom.XSLException;
import fad.xml.dom.XSL_transformer;
import fad.xml.sax.TerminationException;
import fad.xml.sax.XML_sax_event_receiver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import managed_data.Managed_configuration;
import managed_data.Managed_stylesheet;
import managed_data.Managed_xsl_uri_resolver;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import ixrerix.Xml;

/**
 * Class to verify that a Managed document is well-formed, and - if neccessary - repair it.
 */
public class Managed_xml_repair {

	/**
	 * Set as a side effect of configuration(InputStream) and read by the private repair method, so
	 * one instance should not run two repairs at once.
	 */
	private Managed_configuration configuration;

	/**
	 * 1 << 20 = 1048576 bytes.
	 */
	protected static final int BIG_FILE_SIZE = 1 << 20;

	/**
	 * Tells whether @repair() should be called: documents larger than 1048576 bytes need it.
	 */
	public boolean repair_required(byte[] document_bytes) {
		return repair_required(document_bytes.length);
	}
	/**
	 * The test is strictly greater than, so exactly 1048576 bytes gives false.
	 */
	public boolean repair_required(long document_length) {
		return document_length > BIG_FILE_SIZE;
	}

	private Managed_configuration configuration(InputStream stream) {
		try {
			final XMLReader reader = Xml.create_xml_reader();
			// Only the first start-element event matters: it stores the configuration named by
			// that element's config attribute, then throws TerminationException to stop the parse
			// early, and the catch below turns that into a normal return.
			reader.setContentHandler(new XML_sax_event_receiver() {
				@Override
				public void startElement(
						final String namespace_uri,
						final String local_name,
						final String qualified_name,
						final Attributes attributes
				) throws SAXException {
					String config_path = attributes.getValue("config");
					configuration = Managed_configuration.config_by_path(config_path);
					throw new TerminationException();
				}
			});
			reader.parse(Xml.xml_input_source(stream));
			return configuration;
		}
		catch (final TerminationException x) {return configuration;}
		catch (final IOException | SAXException y) {throw new RuntimeException(y);}
	}

	public byte[] repair(byte[] xml) throws IOException {
		Managed_configuration config = configuration(new ByteArrayInputStream(xml));
		// TODO: check for config == null

		final InputStream input_stream = new ByteArrayInputStream(xml);
		// A second stream over the same bytes is read here, because the configuration scan
		// consumed the first one.
		try {
			return repair(input_stream, xml, config);
		} finally { input_stream.close(); }
	}

	public byte[] repair(File document) throws IOException {
		FileInputStream input_stream = new FileInputStream(document);
		Managed_configuration config;
		try {
			config = configuration(input_stream);
			// TODO: check for config == null
		} finally { input_stream.close(); }

		// Reopened because the configuration scan has already read the first stream.
		input_stream = new FileInputStream(document);
		try {
			return repair(input_stream, document, config);
		} finally { input_stream.close(); }
	}

	private final byte[] repair(
			final InputStream input_stream,
			final Object      document,
			final Managed_configuration config
	) throws IOException {
		// The 'check' template is taken from the configuration field that the scan set.
		final XSL_transformer transformer = XSL_transformer.create(configuration.getTemplate("check"));

		Byte_array_output_stream output_stream = new Byte_array_output_stream(64);

		// The URI resolver is built with the document (a byte array or a File) as its argument and
		// serves both transforms.
		Managed_xsl_uri_resolver resolver = BeanUtil.instantiate(Managed_xsl_uri_resolver.getDefaultResolver(), document);
		try {
			transformer.setURIResolver(resolver);
			transformer.set_output_property("omit-xml-declaration", "false");
			transformer.transform(
					new StreamSource(input_stream),
					new StreamResult(output_stream)
			);
			output_stream.flush();
			output_stream.close();

			// now, the document should be well-formed: apply adjustments, if neccessary
			String adjustments_path = String.format("evvemex/ima/%s/reduce.xsl", config.entity_base_name().toLowerCase());
			// Example: entity base name 'Claim' looks for .../claim/reduce.xsl; toLowerCase uses
			// the default locale here.
			if (Managed_configuration.file_resolver().getResource(adjustments_path) != null) {
				XSL_transformer adjustments_transformer = XSL_transformer.create(new Managed_stylesheet(adjustments_path));
				adjustments_transformer.set_output_property("omit-xml-declaration", "false");
				adjustments_transformer.setURIResolver(resolver);
				// Reads the internal buffer without copying it, bounded by size() because the
				// buffer can be longer than the written data.
				ByteArrayInputStream bis = new ByteArrayInputStream(output_stream.byte_array(), 0, output_stream.size());
				Byte_array_output_stream bos = new Byte_array_output_stream(64);
				adjustments_transformer.transform(
						new StreamSource(bis),
						new StreamResult(bos)
				);
				bos.flush(); bos.close();
				return ByteBuffer.wrap(bos.toByteArray(), 0, bos.size()).array();
			}

			// Without a reduce stylesheet, the output of the check template is returned as is.
			return output_stream.toByteArray();
		} catch (XSLException e) { throw new IOException(e); }
	}

	/**
	 * Exposes the protected internal buffer of ByteArrayOutputStream; only the bytes below size()
	 * are valid.
	 */
	private static class Byte_array_output_stream extends ByteArrayOutputStream {

		public Byte_array_output_stream(int size) {super(size);}

		public byte[] byte_array() { return buf; }
	}

}
