/*
 * Opens a customer deep link in the browser for the note whose id is passed in, using the note's
 * selected persons. doExecute loads the note and reads the customer number and age parameters into
 * fields, then runs a background task in a progress dialog. The task builds a request that lists
 * each selected person as a Customer, adds the note and its Objekt entries, and sends it as
 * "getDeepLink". It writes the returned html to a temp file, opens it, and stores the returned
 * customer numbers on the contacts. A status-nok response is parsed for per-customer errors; for
 * messages with ID 00002 the user can retry, and those customers are then sent with
 * update="false".
 */
package net.evvemex.ima.gui.action;

import fad.app.error.Error_support;
import fad.app.impl.dialog.Message_dialog;
import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.Swing;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;
import fad.util.Assert;
import fad.util.io.Files;

import fusion.lang.Strings;

import ima.controller.Contact_base;
import ima.controller.Person;

import inex.messaging.Inex_message_handler;
import inex.messaging.Inex_status_nok_exception;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import managed_data.Managed_document;
import managed_data.Managed_document_id;

import net.evvemex.ida.gui.action.Managed_abstract_action;
import net.evvemex.idif.NativeServiceManager;
import net.evvemex.ima.InexMessageHandlers;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.XmlDocument;

public class IMAmscOpenAction extends Managed_abstract_action {

	public IMAmscOpenAction() {
		super("cmd_msc_open");
	}

	/**
	 * These fields are set by doExecute and read later by the task and by any retry task, so a
	 * retry sends the same note, customer number and age.
	 */
	Managed_document_id note_id;
	Managed_document note_doc;
	String msc_customer_id;
	Integer alter_kunde;

	@Override
	protected boolean doExecute() throws Exception {

		note_id = (Managed_document_id) (getParameter("id"));
		note_doc = Managed_document.load(note_id);

		msc_customer_id = (String) getParameter("msc_customer_nr");

		// Integer.parseInt throws on a missing or non-numeric "alter_kunde", so no task is started
		// in that case.
		String s = (String) getParameter("alter_kunde");
		alter_kunde = Integer.parseInt(s);

		Task_base task_base = create_task(Collections.EMPTY_LIST);

		Progress_dialog pd = new Progress_dialog(parent_app_window(), new Task[] { task_base });
		pd.show();

		return true;
	}

	/**
	 * The first pass marks no customer as update="false"; the retry in do_error_handling passes
	 * the ids that failed.
	 */
	private Task_base create_task(List<String> existing_ids) {

		// Every throwable from the request goes to do_error_handling, and end_progress in finally
		// still runs when that handler rethrows.
		return new Task_base() {

			@Override
			protected void asyncExecution() throws Throwable {
				setText("smartMSC im Browser öffnen");
				setDescription("Einen Moment bitte ...");
				try {
					do_request_and_process(existing_ids);
				} catch (Throwable e) {
					Assert.debug(e);
					do_error_handling(e);
				} finally {
					end_progress();
				}
			}
		};
	}

	/**
	 * The request body has the form Request > Supplier, one Customer per selected person, the note
	 * XML, the serialized Objekt persons, and then the closing Request tag; the values are
	 * concatenated as they are.
	 */
	private void do_request_and_process(List<String> existing_ids) throws Throwable {

		String note_xml = note_doc.toXml(false);

		String req_str = "<Request><Supplier>/db/ima/Supplier/MSC.xml</Supplier>";

		// Only assets in the "Person" group whose Selected child is 'yes' become Customer entries.
		List<XML_node> assets = note_doc.xpath("/Note/Assets/Group[@group eq 'Person']/Asset[Selected eq 'yes']");
		for (XML_node asset : assets) {

			String id = asset.xpath_text("@id");
			// A relation of "Kunde" is kept. Any other relation depends on the age: with
			// alter_kunde 16 it becomes "Vertreter", and with 40 it becomes "Depotinhaber".
			String relation = asset.xpath_text("@relation").equals("Kunde") ? "Kunde"
					: alter_kunde < 18 ? "Vertreter" : "Depotinhaber";
			String selection = note_doc.xpath_text("/Note/Temp/ExportMSC/Person[@id=\"" + id + "\"]/Selection");

			// The "Kunde" entry carries the msc_customer_nr parameter, and the others carry the
			// Selection stored for their id under Temp/ExportMSC. A missing value gives an empty
			// element.
			String cust_nr = Strings.nullToEmpty(relation.equals("Kunde") ? msc_customer_id : selection);

			// Ids passed in by the retry are marked update="false"; on the first pass the list is
			// empty.
			if (existing_ids.contains(id)) {
				req_str += "<Customer update=\"false\" id=\"" + asset.xpath_text("@id") + "\" relation=\"" + relation
						+ "\">" + cust_nr + "</Customer>";
			} else {
				req_str += "<Customer id=\"" + asset.xpath_text("@id") + "\" relation=\"" + relation + "\">" + cust_nr
						+ "</Customer>";
			}
		}

		List<Person> objekte = (List<Person>) note_doc.get("Objekt");
		String s = "";
		for (Person object : objekte) {
			s += object.toXml(false);
		}

		req_str += note_xml + s;

		req_str += "</Request>";

		Inex_message_handler inex_handler = InexMessageHandlers.create_live_depot_message_handler();
		String full_request = inex_handler.inex_request_message("getDeepLink", inex_handler.header_string(), req_str);

		XmlDocument xml_result = inex_handler.inex_message(full_request);

		// Only the first html element under the DeepLink is used. If there is none, get(0) throws,
		// and do_error_handling reports that failure and rethrows it.
		List<XML_node> htmlNodes = xml_result.xpath("//*[name()='inex:DeepLink']/html");
		String html = htmlNodes.get(0).serialize();
		File file = Files.createTempFile("inex_", ".html");
		Files.writeFile(file, html);

		// The html goes through a temp file so that the native launch service can open it by path.
		NativeServiceManager.getServiceManager().getLaunchService().open(file.getAbsolutePath());

		List<XML_node> customers = xml_result.xpath("//*[name()='inex:DeepLink']/Customer");

		save_customer_numbers(customers);
	}

	/**
	 * For each returned Customer, a non-empty text is stored as the external customer number on
	 * the contact named by its id attribute. A Customer without an id goes to the first "Kunde"
	 * contact of the note, and opt.get() throws when the note has none.
	 */
	private void save_customer_numbers(List<XML_node> customers) throws Throwable {
		for (XML_node customer : customers) {
			String id = Strings.nullToEmpty(customer.xpath_text("@id"));
			if (id.isEmpty()) {
				List<Person> contacts = (List<Person>) note_doc.get("Kunde");
				Optional<Person> opt = contacts.size() > 0 ? Optional.of(contacts.get(0)) : Optional.empty();
				Person contact = opt.get();
				id = contact.id().absolute_id();
			}
			Contact_base contact_base = (Contact_base) Managed_document.load(id);
			if (!customer.text().isEmpty()) {
				contact_base.update_external_customer_nr(customer.text(), "/db/ima/Supplier/MSC.xml");
			}
		}
	}

	/**
	 * Only Inex_status_nok_exception is handled here; any other error is reported and rethrown.
	 * Errors with ID 00003 take precedence over 00002, so when both are present only the 00003
	 * dialog is shown and no retry is offered. The general 00001 text is shown only when neither
	 * kind is present. Customers under ID 00004 are saved in every handled branch.
	 */
	private void do_error_handling(Throwable error) throws Throwable {
		if (error instanceof Inex_status_nok_exception) {
			try {
				Inex_status_nok_exception inex_exception = (Inex_status_nok_exception) error;
				XmlDocument response_dom = inex_exception.response_dom();
				String generalMessage = response_dom.xpath_text(
						"//*[name()='inex:Meldung'][*[name()='inex:MeldungID' and .= '00001']]/*[name()='inex:Text']");
				List<XML_node> customerErrors0002 = response_dom
						.xpath("//*[name()='inex:Meldung'][*[name()='inex:MeldungID' and .= '00002']]");
				List<XML_node> customerErrors0003 = response_dom
						.xpath("//*[name()='inex:Meldung'][*[name()='inex:MeldungID' and .= '00003']]");
				List<XML_node> customers = response_dom
						.xpath("//*[name()='inex:Meldung'][*[name()='inex:MeldungID' and .= '00004']]/*[name()='inex:Customer']");

				if (customerErrors0002.size() + customerErrors0003.size() > 0) {
					if (customerErrors0003.size() > 0) {
						String message = "";
						List<String> failed_ids_00003 = new ArrayList<>();

						for (XML_node meldung : customerErrors0003) {
							XML_element customer = meldung.xpath_elem("*[name()='inex:Customer']");
							String errtext = meldung.xpath_text("*[name()='inex:Text']");
							String id = customer.xpath_text("@id");
							Managed_document contactDoc = Managed_document.load(id);
							failed_ids_00003.add(id);

							// Example: Titel "", Vorname "V", Name "N" and errtext "E" produce "-
							// V N (E)\n", with an extra space for the empty title.
							message += "- " + String.join(" ", Strings.nullToEmpty(contactDoc.get("Titel")),
									Strings.nullToEmpty(contactDoc.get("Vorname")), Strings.nullToEmpty(contactDoc.get("Name"))
											+ " (" + errtext + ")\n");
						}

						// The message is copied to a final local because the lambda below needs
						// it.
						String msg = message;
						// The dialog is built inside dispatch_to_edt because this code runs inside
						// the task, and Swing dialogs belong on the event thread.
						Swing.dispatch_to_edt(() -> {
							String text = "Folgende Kunden konnten im smartMSC nicht angelegt werden, da ein oder mehrere Parameter unvollständig oder fehlerhaft sind. \n"
									+ msg
									+ "Bitte die Kundenparameter überprüfen und den Vorgang neu starten. \n"
									+ "Besteht der Fehler weiterhin kann der Absprung ins smartMSC über den IMA nicht erfolgen und der Vorgang muss manuell im smartMSC fortgesetzt werden.";
							new Message_dialog("Fehler beim Absprung ins smartMSC", text).showPage();
						});

					} else if (customerErrors0002.size() > 0) {
						List<String> failed_customer_ids = new ArrayList<>();
						String message = "";

						for (XML_node meldung : customerErrors0002) {
							XML_element customer = meldung.xpath_elem("*[name()='inex:Customer']");
							String errtext = meldung.xpath_text("*[name()='inex:Text']");
							String id = customer.xpath_text("@id");
							Managed_document contactDoc = Managed_document.load(id);
							failed_customer_ids.add(id);

							message += "- " + String.join(" ", Strings.nullToEmpty(contactDoc.get("Titel")),
									Strings.nullToEmpty(contactDoc.get("Vorname")),
									Strings.nullToEmpty(contactDoc.get("Name")) + " (" + errtext + ")\n");
						}
						String msg = message;

						Swing.dispatch_to_edt(() -> {

							String text = "Folgende Kunden konnten aufgrund unvollständiger oder fehlerhafter Parameter im smartMSC nicht aktualisiert werden: \n"
									+ msg
									+ "Nach Klick auf 'OK' wird der Absprung ins smartMSC über den Browser erneut gestartet, ohne dass die betroffenen Kunden aktualisiert werden.\n"
									+ "Bitte nach Öffnen des smartMSC im Browser alle Kundendaten genau überprüfen!";
							Message_dialog msg_dlg = new Message_dialog("Fehler beim Absprung ins smartMSC", text);
							msg_dlg.showPage();
							// The retry runs only when the dialog is confirmed. The new task
							// passes failed_customer_ids, so those customers are sent with
							// update="false" and the others are sent normally.
							if (!msg_dlg.isDialogCancelled()) {
								try {
									Task_base task_base = create_task(failed_customer_ids);

									Progress_dialog pd = new Progress_dialog(parent_app_window(), new Task[] { task_base });
									pd.show();

								} catch (Throwable e) {
									String m = e.getMessage();
									Swing.dispatch_to_edt(
											() -> new Message_dialog("Fehler beim Absprung ins smartMSC", m).showPage());
								}
							}
						});
					}
				} else {
					Swing.dispatch_to_edt(
							() -> new Message_dialog("Fehler beim Absprung ins smartMSC", generalMessage).showPage());
				}

				// Customer numbers returned under ID 00004 are stored even though the request
				// failed overall.
				if (customers.size() > 0) {
					save_customer_numbers(customers);
				}

			} catch (Exception ex) {
				Error_support.report(ex);
				Swing.dispatch_to_edt(() -> new Message_dialog("Fehler beim Absprung ins smartMSC",
						"Ein technischer Fehler ist aufgetreten. Kontaktieren Sie bitte den technischen Support.")
								.showPage());
			}

		} else {
			Error_support.report(error);
			throw error;
		}
	}
}
