/*
 * Contract type for an eVB. Setting the configuration also registers a chain named "evb": it
 * renders a request with the "generateRequest" stylesheet, sends that request to a message
 * service, and passes the reply through "processResponse". The middle step wraps the body of the
 * generated document in a message envelope carrying client and system details, posts it through
 * IMA_msg_handler, and parses the reply into a new scope. The default chain applies only the
 * "check" stylesheet. Status is neither known nor stored. A failed archive clears the eVB fields
 * before rethrowing, and the "Titel" key combines the provider's short name with the eVB number.
 */
package ima.controller;

import appKit.download.Download_Exception;

import fad.app.error.Error_support;
import fad.app.impl.Application;
import fad.messaging.IMA_msg_handler;
import fad.swingXt.event.Default_message_event_bus;
import fad.swingXt.event.Default_progress_event_bus;
import fad.util.Assert;

import fusion.lang.Strings;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.Map;

import managed_data.Managed_configuration;
import managed_data.Managed_exception;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;
import managed_data.Transformation_chain_element;
import managed_data.Transformation_scope;
import managed_data.print.IDAPrintException;

import ixrerix.XML_writer;
import ixrerix.Xml;

/**
 * Diese Klasse verwaltet einen EVB.
 *
 */
public class Contract_EVB extends Contract {

	/**
	 * Hier wird die Konfiguration gesetzt. Gleichzeitig wird die
	 * Transformationskette initialisiert.
	 *
	 */
	public void setConfiguration(Managed_configuration config) {
		// The configuration has to be set first, because building the chain reads its templates
		// from it.
		super.configuration(config);
		this.initializeEvbTransformationChain();
	}

	/**
	 * Instantiieren des richtigen UI-Controllers für den EVB.
	 *
	 */
	@Override
	public Managed_ui_document create_ui_document(Managed_ui_document add_to_view, String ui_id, Map<Object, Object> parms) throws Managed_exception {
		// The given parameters are handed to the new view through putParameters.
		Contract_EVB_ui evb_ui = new Contract_EVB_ui(ui_id, add_to_view, this, ima_history_mgr());
		evb_ui.putParameters(parms);
		return evb_ui;
	}

	private void initializeEvbTransformationChain() {
		// The steps run in this order: the generateRequest XSL, the service call, then the
		// processResponse XSL. The chain is named "evb" so it can be selected apart from the
		// default chain.
		Managed_transformation_chain transformation_chain = new Managed_transformation_chain("evb", this);
		transformation_chain.addXslStylesheetToTransformationChain(this.configuration().getTemplate("generateRequest")).add(new TransformationEvbGet()).addXslStylesheetToTransformationChain(this.configuration().getTemplate("processResponse"));
		this.addTransformationChain(transformation_chain);
	}

	protected class TransformationEvbGet extends Transformation_chain_element {

		public TransformationEvbGet() {
			// The predicate accepts every scope, so this step always applies.
			super(scope -> true);
		}

		@Override
		protected boolean wasModified() throws IOException {
			return false;
		}

		@Override
		public Transformation_scope transform(Transformation_scope transfscope) {
			try {
				// Envelope layout: a message element with client, client-version and action
				// attributes, then header/sysinfo with OS, host, JVM and screen data, then the
				// body of the incoming document.
				StringWriter xsl_writer = new StringWriter();
				XML_writer ima_writer = new XML_writer(xsl_writer);
				ima_writer.writeStartDocument();
				ima_writer.writeXMLDeclaration();
				ima_writer.writeStartElement("message");
				ima_writer.writeAttributeString("client", "IMA-" + Application.getInstance().getVendor());
				ima_writer.writeAttributeString("client-version", Application.app_advisor().getVersion().version_string());
				ima_writer.writeAttributeString("action", "EVBGet");
				ima_writer.writeStartElement("header");
				ima_writer.writeStartElement("sysinfo");
				ima_writer.writeElementString("osName", System.getProperty("os.name").toLowerCase());
				ima_writer.writeElementString("osArch", System.getProperty("os.arch").toLowerCase());
				ima_writer.writeElementString("osVersion", System.getProperty("os.version").toLowerCase());
				ima_writer.writeElementString("hostname", InetAddress.getLocalHost().getHostName());
				ima_writer.writeElementString("java", System.getProperty("java.version"));
				ima_writer.writeElementString("jvmFreeMem", String.valueOf(Runtime.getRuntime().freeMemory()));
				Toolkit tk = Toolkit.getDefaultToolkit();
				Dimension sz = new Dimension(0, 0);
				// getScreenSize can throw, for example without a display; any failure keeps 0 by
				// 0, which is written as "0.0x0.0" because getWidth returns a double.
				try {
					sz = tk.getScreenSize();
				} catch (Throwable t) {
				}
				ima_writer.writeElementString("screenSize", sz.getWidth() + "x" + sz.getHeight());
				ima_writer.writeElementString("numProcessors", String.valueOf(Runtime.getRuntime().availableProcessors()));
				ima_writer.writeEndElement();
				ima_writer.writeEndElement();
				// The serialized body of the scope's document is written as raw XML inside the
				// message element, after the header has closed.
				ima_writer.write_xml_string(transfscope.document.getRootElement().xpath_elem("/*/body").serialize());
				ima_writer.writeEndElement();
				String msg_str = xsl_writer.toString();

				IMA_msg_handler message_handler = new IMA_msg_handler();
				// The destination comes from the system property "ima.controller.evb.url" and
				// falls back to a built-in default.
				message_handler.setDestinationURL(System.getProperty("ima.controller.evb.url", "https://ws.messaging.example/ima.public.message.script"));

				// The new scope keeps every part of the incoming scope except the document, which
				// becomes the parsed reply.
				return new Transformation_scope(transfscope.managed_document, Xml.createDocument(message_handler.message(msg_str)), transfscope.parameters,
					transfscope.outputResolver, transfscope.uriResolver, transfscope.receiving_hash_generator, transfscope.transformationChain);
			} catch (Exception ex) {
				// Any failure here (host lookup, messaging or parsing) returns the incoming scope
				// unchanged, so processResponse then runs on the generated request rather than on
				// a reply.
				Assert.debug(ex);
				return transfscope;
			}
		}
	}

	@Override
	protected Managed_transformation_chain create_default_transformation_chain() {
		Managed_transformation_chain transformation_chain = new Managed_transformation_chain(this);
		transformation_chain.addXslStylesheetToTransformationChain(this.configuration().getTemplate("check"));
		return transformation_chain;
	}

	@Override
	public boolean archive(Default_progress_event_bus progress_event_bus, Default_message_event_bus message_event_bus) throws Managed_exception, IDAPrintException, IOException, Download_Exception {	
		try {	
			super.archive(progress_event_bus, message_event_bus);
			return true;
		} catch (Throwable t) {
			// The fields are cleared before the error is reported and rethrown, so a failed
			// archive leaves no eVB number behind.
			this.clear_evb_nr();	
			Error_support.report(t);
			throw t;
		}
	}

	/**
	 * Lösche die EVB Nummer.
	 *
	 */
	public void clear_evb_nr() {
		// Each field is set to an empty string rather than removed.
		this.set("EVBNummer", "");
		this.set("EVBValidity", "");
		this.set("EVBBegin", "");
		this.set("EVBHint", "");
		this.set("EVBError", "");
	}

	/**
	 * Der Status für einen EVB ist nicht bekannt.
	 *
	 */
	@Override
	public StatusType status() {
		return null;
	}

	/**
	 * Für einen EVB wird kein Status gespeichert.
	 *
	 */
	@Override
	public void persist_status(StatusType new_status) {
	}

	@Override
	public Object get(String key) {
		switch (key) {
		case "Titel":
			// Missing values become empty strings. Example: provider "X" with no number gives "X
			// eVB", number "123" gives "X eVB (123)", and with no provider the trim leaves "eVB".
			String anbieter = Strings.nullToEmpty(this.selectValue("Produkt/Anbieter/Kurzname"));
			String nr = Strings.nullToEmpty(this.selectValue("EVBNummer"));
			if (nr.isEmpty()) {
				return anbieter.concat(" eVB").concat(nr).trim();
			} else {
				return anbieter.concat(" eVB (").concat(nr).concat(")").trim();
			}
		}
		return super.get(key);
	}
}
