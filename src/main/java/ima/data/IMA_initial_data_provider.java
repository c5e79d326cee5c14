/*
 * Fetches an initial data set in steps. It reads the deployed version from a publisher URL, sends
 * a request message through the messaging handler to learn a download location, and opens that
 * download through a decrypting stream. It then runs an XSL stylesheet over the parsed XML and
 * keeps each stylesheet output in memory as a byte source, keyed by entity name regardless of
 * case. query drives this whole path; anchor always reports null, and query ignores the anchor
 * passed to it.
 */
package ima.data;

import fad.app.impl.Application;
import fad.messaging.IMA_message;
import fad.messaging.IMA_msg_handler;
import fad.messaging.MessagingFactory;
import fad.util.BeanUtil;
import fad.util.io.Charsets;
import fad.xml.dom.Element;
import fad.xml.dom.Stylesheet;
import fad.xml.dom.XSLException;
import fad.xml.dom.XSL_transformer;

import ima.app.IMA_xsl_output_resolver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import galteza.io.ByteSource;
import galteza.io.ByteTarget;
import galteza.text.CharsMatcher;

import managed_data.Invalid_document_id_error;
import managed_data.Managed_document_id;
import managed_data.Managed_xsl_uri_resolver;
import managed_data.Matching_sax_handler;
import managed_data.Simple_xpath_matcher;

import net.evvemex.ima.ImaMessageHandlers;
import net.evvemex.ima.util.ImaStringEncrypter;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import ixrerix.Xml;
import ixrerix.XmlDocument;

public class IMA_initial_data_provider implements Data_provider<Map<String, ByteSource>, Long> {
	
	/**
	 * Picks the suffix added to the deployed version in the request: TRUNK adds _dev, TEST adds
	 * _test, and HEAD adds nothing.
	 */
	protected enum Branch {
		TRUNK,
		TEST,
		HEAD;
	}
	
	private final IMA_msg_handler
		messaging_stub = ImaMessageHandlers.liveEvvemexMessageHandler;
	
	/**
	 * Stays TRUNK when the no-argument constructor is used.
	 */
	private Branch
		branch = Branch.TRUNK;
	
	public IMA_initial_data_provider() { }
	
	public IMA_initial_data_provider(Branch branch) {
		this.branch = branch;
	}

	private IMA_message create_request_message(Branch branch) throws IOException {
		String version = request_deployed_ima_version();
		// For example, a deployed version of 3.2 with TRUNK becomes 3.2_dev, used both as the
		// message version and as the imaVersion attribute.
		switch(branch) {
			case TRUNK: version = version.concat("_dev"); break;
			case TEST: version = version.concat("_test"); break;
			default: {/* nothing to do */} break;
		}
		IMA_message ima_message = MessagingFactory.createMessage("invers", version, "AnbieterRequest");
		Element element = new Element("data");
		ima_message.appendBodyElement(element);
		element.setAttributeValue("imaVersion", version);
		return ima_message;
	}
	
	protected URL request_download_url() throws IOException {
		// Each call sends a fresh request; the reply is parsed with SAX, and the two matchers
		// capture the text of the complete/path and complete/file elements.
		String response = messaging_stub.message(create_request_message(branch).toXml());
		Simple_xpath_matcher
			simple_xpath_matcher = new Simple_xpath_matcher("/message/body/anbieter/complete/path"),
			simple_xpath_matcher1 = new Simple_xpath_matcher("/message/body/anbieter/complete/file");
		Matching_sax_handler
			matching_sax_handler = new Matching_sax_handler(simple_xpath_matcher, simple_xpath_matcher1);
		try {
			XMLReader xml_reader = Xml.create_xml_reader();
			xml_reader.setContentHandler(matching_sax_handler);
			xml_reader.parse(new InputSource(new StringReader(response)));
			String
				url_base = simple_xpath_matcher.getValue(),
				url_file_name = simple_xpath_matcher1.getValue();
			return new URL(url_base.concat("/").concat(url_file_name));
		}
		catch(SAXException sae) { throw new IOException(sae); }
	}
	
	public static String request_deployed_ima_version() throws IOException {
		// The URL is the ima.data.publisher_url system property (or its default), then the
		// application vendor, then /current/version/; the body is read as US-ASCII.
		String text = ByteSource.byte_source_of(new URL(System.getProperty("ima.data.publisher_url", "https://www.publisher-portal.example/software/ima/publisher/") + Application.getInstance().getVendor() + "/current/version/")).asCharSource(Charsets.US_ASCII).read();
		return CharsMatcher.Whitespace.trimFrom(text).toString();
	}
	
	/**
	 * Each openStream asks for the download URL again, so every open costs a new request round
	 * trip and a new download.
	 */
	private final class Inbound_byte_source extends ByteSource {

		@Override
		public InputStream openStream() throws IOException {
			InputStream download = null;
			try {
				download = byte_source_of(request_download_url()).openStream();
				return encrypted_stream(download);
			}
			catch(Exception e) {
				// On any failure, including setup of the decryption, an already opened download is
				// closed before the error is wrapped in an IOException; a failure while closing is
				// attached as suppressed.
				if(download != null) {
					try { download.close(); }
					catch(IOException ce) { e.addSuppressed(ce); }
				}
				throw new IOException(e);
			}
		}
		
		private InputStream encrypted_stream(InputStream source) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeySpecException, InvalidKeyException, IOException {
			return new ImaStringEncrypter().getDecryptingInputStream(source);
		}
		
	}
	
	/**
	 * Overridable, so a subclass can supply another encrypted input in place of the download.
	 */
	protected ByteSource create_inbound_byte_source() { return new Inbound_byte_source(); }
	
	private Map<String, ByteSource> transform(InputStream source) throws IOException {
		// Resolved relative to the package of the runtime class, not of this class when
		// subclassed.
		URL stylesheet_url = getClass().getResource("expand_anbieter.xsl");
		try {
			XSL_transformer xsl_transformer = XSL_transformer.create(new Stylesheet(stylesheet_url));
			XmlDocument xmldocument = Xml.load(new InputStreamReader(source, Xml.standardEncoding), Xml.DocumentType.TINY_TREE);
			// Installs a URI resolver built for this document and the local output resolver before
			// transforming; the map returned below is filled as the stylesheet opens its outputs.
			xsl_transformer.setURIResolver(BeanUtil.instantiate(Managed_xsl_uri_resolver.getDefaultResolver(), xmldocument));
			Local_xsl_output_resolver lresolver = new Local_xsl_output_resolver();
			xsl_transformer.setOutputResolver(lresolver);
			xsl_transformer.transform(xmldocument, String.class);
			return lresolver.byte_sources;
		}
		catch(URISyntaxException use) { throw new IOException(use); }
		catch(XSLException xsle) { throw new IOException(xsle); }
	}
	
	@Override
	public Long anchor() { return null; }

	@Override
	public Map<String, ByteSource> query(Optional<Long> anchor) throws IOException {
		// try-with-resources closes the decrypted stream once transform has read it; the returned
		// sources read only from in-memory buffers.
		try (InputStream source = create_inbound_byte_source().openStream()) { return transform(source); }
	}
	
	final class Local_xsl_output_resolver extends IMA_xsl_output_resolver {
		
		private final Map<String, ByteSource>
			byte_sources = new TreeMap<String, ByteSource>(String.CASE_INSENSITIVE_ORDER);
		
		private Managed_document_id id(String entity_id_text) throws IOException {
			try { return Managed_document_id.get(entity_id_text); }
			catch(Invalid_document_id_error ex) { throw new IOException(ex); }
		}

		@Override
		public Result resolve(String entity_id_text, String base) throws IOException {
			// Called once per stylesheet output; an output id that is not a valid document id
			// becomes an IOException.
			Managed_document_id id = id(entity_id_text);
			String entity_name = id.entity_name();
			ByteTarget.ByteArrayTarget byte_target = new ByteTarget.ByteArrayTarget();
			// The buffer is read when the source is opened, so opening it before the stylesheet
			// finishes writing sees only partial content.
			ByteSource byte_source = new ByteSource() {
				@Override public InputStream openStream() throws IOException {
					// snapshot of the bytes written so far
					byte[] data = byte_target.toByteArray();
					return new ByteArrayInputStream(data);
				}
			};
			byte_sources.put(entity_name, byte_source);
			return new StreamResult(byte_target.openStream());
		}
		
	}
	
}
