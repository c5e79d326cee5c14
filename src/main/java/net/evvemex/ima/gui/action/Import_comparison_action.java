package net.evvemex.ima.gui.action;

import fad.app.error.Error_support;
import fad.app.impl.Application;
import fad.app.impl.dialog.Message_dialog;
import fad.messaging.IMA_msg_handler;
import fad.messaging.config.InvedawebMessagingConfiguration;
import fad.messaging.sync.ISynchronizeManager;
import fad.pgp.PGPHandler;
import fad.swingXt.Swing;
import fad.swingXt.binding.data.Predicate;

import ima.controller.IMA_sync_preferences;
import ima.license.IMA_license;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import galteza.text.Strings;

import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_fetch_request;

import net.evvemex.ida.gui.action.Managed_abstract_action;

import ixrerix.XML_element;
import ixrerix.XML_writer;
import ixrerix.Xml;
import ixrerix.XmlDocument;

/** Action to download and import a comparison from another user
*/

public class Import_comparison_action extends Managed_abstract_action {

	
	public Import_comparison_action(){
		super("cmd_import_comparison");
	}
	
	@Override
	protected boolean doExecute(){
		
		try{
			Managed_document comparison_doc = null;
			boolean test = false; /* use local file */
			Map<?,?> params = getParameters();
			
			String import_id = Strings.nullToEmpty((String)params.get("import_id"));
			Object xml = params.get("xml");
			String comparison_uri = Strings.nullToEmpty((String)params.get("uri"));
			if (test){
				comparison_doc = read_test_xml();
			} else {
				
				parent_ui_document();
			
				
				Object mail_addr = params.get("mail_addr");
				
				// The dialog starts with a generic link hint; create_comparison_doc replaces that
				// text with the server's error text when one comes back.
				Message_dialog comp_dlg = new Message_dialog(parent_app_window());
				comp_dlg.setTitle("Abruf der Daten fehlgeschlagen");
				comp_dlg.setMessage("Bitte überprüfen Sie den eingefügten Link");
				
				if (!comparison_uri.isEmpty()){
					comparison_doc = create_comparison_doc(comparison_uri, comp_dlg);
				}
					
				// An empty uri also ends here, so the "xml" branch below runs only after a fetch
				// has succeeded.
				if (comparison_doc == null){					
					Swing.dispatch_to_edt(() -> comp_dlg.show());
					return false; 
				} 				
				
				if (xml != null){
					comparison_doc = Managed_document.make((XML_element)((ArrayList<?>)xml).get(0));
					comparison_doc.xml_root_element(comparison_doc.xml_root_element().copy().getRootElement());
					// import_id is replaced by a newly created id, and that id is the one loaded
					// below.
					import_id = Managed_context.getDefaultContext().getDefaultPersistentStore().createId("Untyped")
							.absolute_id();
				}
					
				// The customer number becomes an element name under Temp/Import, with spaces
				// replaced by underscores, so "K 12" becomes "K_12". Its "assigned" attribute
				// holds the matching contact id, which is null when no single contact matches.
				if (mail_addr != null){  /* mail adress given, create special container for assignment */
					String person_id = query_customer_id(mail_addr.toString());
					XML_element root_elem = comparison_doc.xml_root_element();
					String customer_nr = comparison_doc.xpath_text("Assets/Group/Asset[@relation = 'Kunde']/@id");
					XML_element elem = root_elem.append_element("Temp").append_element("Import").append_element(customer_nr.replace(" ", "_"));
					elem.attr_val("assigned", person_id);
				}
								
			}
						
			// Only the first child under Temp/Data is removed before the new root is appended, so
			// one previous import there is replaced.
			Managed_document existing_doc = Managed_document.load(import_id);
			XML_element data = existing_doc.xpath_elem("/*/Temp/Data/*");
			if (data != null){
				data.remove();
			}
			
			
			existing_doc.xpath_elem("/*/Temp/Data").append_child(comparison_doc.xml_root_element());			
			
		} catch (Managed_exception m_ex) {	
			Error_support.report(m_ex);
			return false;
		}
		
		
		return true;
	}
	

	/**
	 * Sends a Message/Body/export query containing the url, the user name and the device id. The
	 * destination can be overridden by a system property. The first element under export/data
	 * becomes the document. Without data, the error text is put on the dialog and null is
	 * returned. Any exception is printed and also gives null.
	 */
	private Managed_document create_comparison_doc(String url, Message_dialog comp_dlg) {

		try {
			InvedawebMessagingConfiguration conf = new InvedawebMessagingConfiguration();
			IMA_msg_handler msg_handler = new IMA_msg_handler();
			msg_handler.setConfiguration(conf);
			msg_handler.setDestinationURL(System.getProperty("net.evvemex.ima.comparison.export_url", "https://ws.vendor.example/ima.comparison.export.ima"));
			String device_id  = ISynchronizeManager.deviceId;
			String username;
			String signature = "";
			// Vendor "evvemex" sends the sync user name without a signature. Other vendors send the
			// license login signed with PGP.
			if (Application.getInstance().getVendor().equals("evvemex")) {
				username = IMA_sync_preferences.ima_sync_preferences().user();
			} else {
				username = IMA_license.ima_license().login();
				String pass = "";
				PGPHandler pgp_handler = new PGPHandler();
				signature = pgp_handler.sign(pass, msg_handler.getPublicKey(username), msg_handler.getPrivateKey(username));
			}
			StringWriter query_writer = new StringWriter();
			XML_writer xml_writer = new XML_writer(query_writer);
			xml_writer.writeXMLDeclaration();
			xml_writer.writeStartElement("Message");
			xml_writer.writeStartElement("Body");
			xml_writer.writeStartElement("export");
			xml_writer.writeElementString("url", url);
			xml_writer.writeElementString("username", username);
			xml_writer.writeElementString("deviceid", device_id);
			// The signature element is left out when it is empty, which is the case in the vendor
			// branch above.
			if (!signature.isEmpty()){
				xml_writer.writeElementString("signature", signature);
			}			
			// The three end elements close export, Body and Message, in that order.
			xml_writer.writeEndElement();
			xml_writer.writeEndElement();
			xml_writer.writeEndElement();
			String response = msg_handler.message(query_writer.toString());
			XmlDocument response_xml = Xml.createDocument(response);
			XML_element data = response_xml.xpath_elem("/Message/Body/export/data/*");
			XML_element err = response_xml.xpath_elem("/Message/Body/error");
			if (data != null){
				return	Managed_document.create(new StringReader(data.serialize()));
			} else {
				comp_dlg.setMessage(err.xpath_text("text"));
				return null;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Searches Person and Company documents for an exact E-Mail match. An id is returned only for
	 * exactly one hit; no hit, several hits or a failed fetch give null.
	 */
	private String query_customer_id(String mail_addr) {
		
		Managed_fetch_request request = new Managed_fetch_request.ManagedDocumentFetchRequest<>("Person", "Company");
		Predicate mail_predicate = new Predicate("E-Mail", "eq", mail_addr);
		request.add(mail_predicate);
		List<Managed_document> result = null;
		try {
			result = request.execute();
		} catch (Managed_exception e) {
			e.printStackTrace();
		}
		if (result != null && result.size() == 1){
			return result.get(0).id().absolute_id();
		}
		
		return null;
	}

	/**
	 * Reads comparison1.xml from the Desktop folder in the user's home as UTF-8. The lines are
	 * joined without line breaks and then parsed. Read or parse errors are reported and return
	 * null.
	 */
	private Managed_document read_test_xml(){
		String home = System.getProperty("user.home");
		String filepath = home + "/Desktop/comparison1.xml";
		BufferedReader reader;
		try {
			reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(filepath), StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			reader.close();
			return Managed_document.create(new StringReader(sb.toString()));
		} catch (IOException | Managed_exception e1) {
			Error_support.report(e1);
		}
		return null;
	}
}
