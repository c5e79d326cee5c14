/*
 * Experimental action that builds a remote fixture from the current fixture set, opens its "fonds"
 * input stream and copies that XML to a local file. The copy is decoded with the encoding the
 * stream reports and written back in the same encoding. A nested SAX receiver can split such XML
 * into its second-level elements.
 */
package net.evvemex.ima;

import fad.app.impl.Application;
import fad.messaging.IMA_msg_handler;
import fad.swingXt.action.Swing_action_base;
import fad.xml.sax.XML_sax_event_receiver;

import ima.fixtures.IMA_fixtures;
import ima.fixtures.IMA_remote_fixture;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ixrerix.Xml;
import ixrerix.Xml_input_stream;

/**
 * Ausprobierwiese
 * 
 */
public class SandboxAction extends Swing_action_base {

	SandboxAction() {
		setActionCommand("cmd_sandbox");
	}

	/**
	 * Builds the reader with the charset Xml_input_stream reports instead of the platform default,
	 * so non-ASCII text decodes correctly.
	 */
	private InputStreamReader reader(InputStream xml_input_stream) throws IOException {
		Xml_input_stream xis = new Xml_input_stream(xml_input_stream);
		Charset charset_override = xis.encoding(); // has to be read first
		return new InputStreamReader(xis, charset_override);
	}

	@Override
	protected boolean doExecute() throws Throwable {
		IMA_app_advisor adv = (IMA_app_advisor) Application.app_advisor();
		IMA_msg_handler msg_handler = adv.evvemexMessageHandler();

		IMA_fixtures fixs = adv.fixtures_mgr().current();
		// The fixture takes the current set's version, branch and base directory, and is given the
		// empty message and progress event buses.
		IMA_remote_fixture fix = new IMA_remote_fixture(
				fixs,
				msg_handler,
				fixs.app_version(),
				fixs.branch(),
				fixs.getBase_directory(),
				EMPTY_MESSAGE_EVENT_BUS,
				EMPTY_PROGRESS_EVENT_BUS
		);
		fix.initialize();
		InputStream in = fix.input_streams().get("fonds");
		Xml.create_xml_reader();
		Fonds_sax_event_receiver xmlreceiver = new Fonds_sax_event_receiver();
		// The output charset is taken from the reader, so the file keeps the input's encoding;
		// try-with-resources closes both streams.
		try (InputStreamReader reader = reader(in);
				OutputStreamWriter fileWriter = new OutputStreamWriter(new FileOutputStream("/Users/jdoe/fonds.xml"),
						Charset.forName(reader.getEncoding()))) {
			// The XML is copied as decoded characters.
			IOUtils.copy(reader, fileWriter);
		}
		return true;
	}

	/**
	 * Tracks element depth, with the root at depth 1. Each time an element at depth 2 closes, it
	 * pops the current backend, takes the XML text that backend's writer collected and counts one
	 * more in fonds_count.
	 */
	class Fonds_sax_event_receiver extends XML_sax_event_receiver {
		private int current_depth = 0;
		private int fonds_count = 0;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			++current_depth;
			if (current_depth == 2) {
			}
			super.startElement(uri, localName, qName, attributes);
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
		}

		@Override
		public void endElement(String name_space, String local_name, String q_name) throws SAXException {
			super.endElement(name_space, local_name, q_name);
			if (current_depth == 2) {
				XML_sax_events_to_xml_writer writer = (XML_sax_events_to_xml_writer) pop_backend();
				if (writer != null) {
					String fonds_xml = writer.current_xml_writer().writer_backend().toString();
					++fonds_count;
				}
			}
			// Decremented last, so endElement sees the same depth that the matching startElement
			// set.
			--current_depth;
		}
	}

}
