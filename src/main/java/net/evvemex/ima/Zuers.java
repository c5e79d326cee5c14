/*
 * Queries a tariff web service for two integers about an address and returns them as a Zuers
 * value. getZuers builds the request XML with zuers_message and sends it through an
 * IMA_msg_handler. It then reads the status and the Elementar and Bach numbers from the reply.
 */
package net.evvemex.ima;

import fad.messaging.IMA_msg_handler;

import java.io.IOException;
import java.io.StringWriter;

import managed_data.Managed_exception;

import ixrerix.XML_writer;
import ixrerix.Xml;
import ixrerix.XmlDocument;

public class Zuers {


	int elementar;
	int bach;


	public Zuers (int elementar, int bach) {
		this.elementar = elementar;
		this.bach = bach;
	}


	/**
	 * Builds a Message element with a default and an inex namespace declaration around
	 * Body/getZuers/Request, which holds PLZ, Ort, Strasse and Nummer as text children in that
	 * order.
	 */
	private static String zuers_message (String plz, String ort, String strasse, String nummer) throws IOException {

		StringWriter stringWriter = new StringWriter();
		XML_writer w = new XML_writer(stringWriter);
		w.writeStartDocument();
		w.writeXMLDeclaration ();
	    w.writeStartElement("Message");
	    w.writeAttributeString ("xmlns:inex", "http://tariff.example");
	    w.writeAttributeString ("xmlns", "http://tariff.example");
	    	w.writeStartElement("Body");
	    		w.writeStartElement("getZuers");
	    			w.writeStartElement("Request");
	    				w.writeStartElement("PLZ");
	    				w.writeString (plz);
	    				w.writeEndElement ();
	    				w.writeStartElement("Ort");
	    				w.writeString (ort);
	    				w.writeEndElement ();
	    				w.writeStartElement("Strasse");
	    				w.writeString (strasse);
	    				w.writeEndElement ();
	    				w.writeStartElement("Nummer");
			    		w.writeString (nummer);
	    				w.writeEndElement ();
	    			w.writeEndElement ();
	    		w.writeEndElement ();
	    	w.writeEndElement ();
	    w.writeEndElement ();

		return stringWriter.toString ();
	}


	public static Zuers getZuers (String plz, String ort, String strasse, String nummer) throws IOException, Managed_exception {

		IMA_msg_handler msg_handler = new IMA_msg_handler();
		// The system property, when set, overrides the built-in default service address.
		msg_handler.setDestinationURL (System.getProperty ("net.evvemex.ima.tariff_service.url", "https://tariff.example/services/TarifService_1_0_0_0/"));

		String retMsg = msg_handler.message (zuers_message (plz, ort, strasse, nummer));

		XmlDocument static_xml_doc = Xml.load(retMsg, Xml.DocumentType.JAXP_TREE);
		// Matching on name() ties the check to the inex prefix; a status of NOK becomes an
		// IOException with NOK as its message, and any other status lets processing go on.
		String code = static_xml_doc.xpath ("//*[name()='inex:StatusID']").get (0).text ();
		if ("NOK".equals (code)) {
			throw new IOException (code);
		}

		// A reply with Elementar 2 and Bach 0 gives Zuers(2, 0); text that is not an integer
		// throws NumberFormatException.
		int elementar = Integer.valueOf (static_xml_doc.xpath ("//Zuers/Elementar").get (0).text ());
		int bach = Integer.valueOf (static_xml_doc.xpath ("//Zuers/Bach").get (0).text ());

		return new Zuers (elementar, bach);
	}

}
