/*
 * Sends the selected persons of a note to the Fondsnet facade, which returns a deep link; the
 * returned HTML is opened in the browser and the customer numbers it returns are written back to
 * the persons. doExecute loads the note, keeps it in fields together with the customer number and
 * age, and runs a progress-dialog task. That task calls do_request_and_process with an empty
 * exclusion list. Failures go to do_error_handling, which picks a dialog from message IDs 00001 to
 * 00004 in the error response. For 00002 it offers a retry in which the affected persons are
 * marked not to be updated. Both the first task and the retry read these fields.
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

/**
 *
 * Der IMA öffnet für die Fondsnet bedürftigen Personen  entsprechende Aufträge ins Fondsnet.
 * Für die ausgewählten Personen im Note wird ein XML gebaut,
 * um dann an die Facade geschickt zu werden.
 */
public class IMAFondsnetOpenAction extends Managed_abstract_action {

    /**
     * Set on each doExecute and read later by the background task and any retry, so a new
     * execution overwrites what an unfinished task uses.
     */
    Managed_document_id note_id;

    Managed_document note_doc;

    String evo_customer_id;

    /**
     * Decides the relation of non-customer persons: under 18 gives "Vertreter", otherwise
     * "Depotinhaber".
     */
    Integer alter_kunde;


    public IMAFondsnetOpenAction() {
        super("cmd_fondsnet_open");
    }


    @Override protected boolean doExecute() throws Exception {

        note_id =  (Managed_document_id)getParameter("id");
        note_doc = Managed_document.load(note_id);
        evo_customer_id = (String)getParameter("evo_customer_nr");
        // Integer.parseInt throws NumberFormatException when the parameter is missing or not
        // numeric, before any task starts.
        alter_kunde = Integer.parseInt((String)getParameter("alter_kunde"));

        Task_base task = create_task();

        // Errors from the request are handled inside the task, so doExecute returns true whatever
        // the request's outcome.
        new Progress_dialog(parent_app_window(), new Task[]{task}).show();

        return true;
    }





    private Task_base create_task() {

        return new Task_base() {

            @Override protected void asyncExecution() throws Throwable {

                setText("EVO im Browser öffnen");

                setDescription("Einen Moment bitte ...");

                try {

                    // First attempt: no person is excluded from the update.
                    List<String> existing_ids = Collections.emptyList();

                    do_request_and_process(existing_ids);

                } catch(Throwable e) {
                    // do_error_handling rethrows errors that are not a service status error;
                    // end_progress still runs through the finally block.
                    Assert.debug(e);

                    do_error_handling(e);

                } finally {
                    end_progress();
                }

            }
        };
    }


    /**
     *  XML aufbauen, an die Facade senden und Link im Browser öffnen
     * @param existing_ids  Liste der Personen-IDs, die nicht aktualisiert werden sollen
     * @throws Throwable
     */
    private void do_request_and_process(List<String> existing_ids) throws Throwable
    {

        // The note's XML goes into the request after all Customer elements, followed by the
        // partner persons.
        String note_xml = note_doc.toXml(false);

        String request =
            "<Request>" +
                "<Supplier>/db/ima/Supplier/FONDSNET.xml</Supplier>";

        // Only selected assets in the Person group become Customer elements. Relation "Kunde" is
        // kept as it is; any other relation maps by age. For example, alter_kunde 16 with relation
        // "Ehepartner" gives "Vertreter".
        for (XML_node node : note_doc.xpath("/Note/Assets/Group[@group eq 'Person']/Asset[Selected eq 'yes']")) {
            String person_id = node.xpath_text("@id");
            String relation = node.xpath_text("@relation").equals("Kunde") ? "Kunde" : (alter_kunde < 18 ? "Vertreter" : "Depotinhaber");
            String selection = note_doc.xpath_text("/Note/Temp/ExportFondsnet/Person[@id=\"" + person_id + "\"]/Selection");
            // The main customer gets the EVO customer number from the parameter. Other persons get
            // their Selection from the note's Temp/ExportFondsnet section, or an empty string if
            // there is none.
            String customer_nr = Strings.nullToEmpty(relation.equals("Kunde") ? evo_customer_id : selection);

            // IDs in existing_ids get update="false"; on the retry these are the persons the
            // service reported under 00002.
            if(existing_ids.contains(person_id)) {
                request = request + "<Customer update=\"false\" id=\"" + node.xpath_text("@id") + "\" relation=\"" + relation + "\">" + customer_nr + "</Customer>";
            }
            else {
                request = request + "<Customer id=\"" + node.xpath_text("@id") + "\" relation=\"" + relation + "\">" + customer_nr + "</Customer>";
            }
        }

        // Persons listed under the note's "Objekt" entry are serialized and appended after the
        // note XML.
        List<Person> persons = (List<Person>) note_doc.get("Objekt");
        String persons_xml = "";

        for (Person objekt_partner : persons)  {
            persons_xml += objekt_partner.toXml(false);
        }

        request += note_xml + persons_xml;
        request += "</Request>";

        Inex_message_handler handler = InexMessageHandlers.create_live_depot_message_handler();

        String message = handler.inex_request_message("getDeepLink", handler.header_string(), request);

        // Response bekommen:
        XmlDocument response = handler.inex_message(message);

        // HTML-String extrahieren:
        String html = response.<XML_node>xpath("//*[name()='inex:DeepLink']/html").get(0).serialize();

        // The first html element of the DeepLink response is written to a temp file and opened
        // with the launch service, so that the browser shows the returned page.
        File temp_location = Files.createTempFile("inex_", ".html");

        Files.writeFile(temp_location, html);

        NativeServiceManager.getServiceManager().getLaunchService().open(temp_location.getAbsolutePath());

        // Customer elements in the response carry the numbers the service assigned, and they are
        // written back to the persons.
        List<XML_node> customers = response.xpath("//*[name()='inex:DeepLink']/Customer");
        save_customer_numbers(customers);

    }

    /**
     * Kundennummern an die Personen zurückspeichern
     *
     *
     * @param customers
     * @throws Throwable
     */
    private void save_customer_numbers(List<XML_node> customers) throws Throwable {

        // The loop accepts both response Customer nodes and the Customer children of message
        // 00004.
        for (XML_node customer : customers) {

            //Personen-ID extrahieren:
            String person_id = Strings.nullToEmpty(customer.xpath_text("@id"));
            // If the "Kunde" list is empty, erster_kunde is empty and get throws
            // NoSuchElementException, which stops the remaining customers.
            if(person_id.isEmpty()) { // Ohne ID: ersten Kunden der Note verwenden
                List<Person> personen = (List<Person>) note_doc.get("Kunde");
                Optional<Person> erster_kunde = personen.size() > 0 ?  Optional.of(personen.get(0)) : Optional.empty();
                person_id = erster_kunde.get().id().absolute_id();
            }

            // Person im IMA updaten:
            Contact_base contact = (Contact_base) Managed_document.load(person_id);
            // All numbers are stored against the same FONDSNET supplier path that the request
            // sends.
            String supplier = "/db/ima/Supplier/FONDSNET.xml";

            // Empty text leaves the person's external number unchanged, although the person
            // document has already been loaded.
            if(!customer.text().isEmpty()) {
                contact.update_external_customer_nr(customer.text(), supplier);
            }

        }
    }

    /**
     *  Fehlerbehandlung für die Facade
     * @param e
     * @throws Throwable
     */
    private void do_error_handling(Throwable e) throws Throwable {
        // Only service status errors become user dialogs; anything else is reported and rethrown
        // at the end.
        if (e instanceof Inex_status_nok_exception) {
            try {

                XmlDocument response = ((Inex_status_nok_exception) e).response_dom();

                // Abhängig von der Fehlermeldung unterschiedliche Fehlerdialoge:
                String text_00001 = response.xpath_text("//*[name()='inex:Meldung'][*[name()='inex:MeldungID' and .= '00001']]/*[name()='inex:Text']");
                // Messages 00002 and 00003 are kept as whole message nodes. Message 00004 selects
                // the Customer children directly, so they can go to save_customer_numbers like
                // normal response customers.
                List<XML_node> meldungen_00002 = response.xpath("//*[name()='inex:Meldung'][*[name()='inex:MeldungID' and .= '00002']]");
                List<XML_node> meldungen_00003 = response.xpath("//*[name()='inex:Meldung'][*[name()='inex:MeldungID' and .= '00003']]");
                List<XML_node> meldungen_00004 = response.xpath("//*[name()='inex:Meldung'][*[name()='inex:MeldungID' and .= '00004']]/*[name()='inex:Customer']");

                // 00003 takes precedence: when both 00003 and 00002 are present, only the
                // creation-failure dialog appears and no retry is offered. The 00001 text appears
                // only when neither is present.
                if(meldungen_00002.size() + meldungen_00003.size() > 0) {

                    // Meldung 00003: Kunden konnten nicht angelegt werden:
                    if(meldungen_00003.size() > 0) {

                        List<String> kunden_ids = new ArrayList<String>();
                        String text = "";
                        // Each message names one customer by id, and that person is loaded to
                        // build a line such as "- Dr. Max Muster (text)". An empty Titel leaves a
                        // double space after the dash.
                        for (XML_node node : meldungen_00003) {

                            XML_element xml_element_customer = node.xpath_elem("*[name()='inex:Customer']");

                            String fehlertext = node.xpath_text("*[name()='inex:Text']");
                            String alle_ausser_00002_id = xml_element_customer.xpath_text("@id");

                            // Betroffene Person laden:
                            Managed_document alle_ausser_00002_kunde = Managed_document.load(alle_ausser_00002_id);
                            kunden_ids.add(alle_ausser_00002_id);

                            // Fehlertext aufbauen:
                            text += "- " +
                                String.join(" ",
                                    Strings.nullToEmpty(alle_ausser_00002_kunde.get("Titel")),
                                    Strings.nullToEmpty(alle_ausser_00002_kunde.get("Vorname")),
                                    Strings.nullToEmpty(alle_ausser_00002_kunde.get("Name")) + " (" + fehlertext + ")" +
                                    "" + "\n");
                        }

                        // Copied into a final variable so the lambda can capture it.
                        final String text_final = text;

                        // Fehlerdialog im EDT anzeigen:
                        Swing.dispatch_to_edt(() -> {

                            // The dialog is dispatched to the EDT because this code runs in the
                            // task's asyncExecution.
                            String message_titel = "Fehler beim Absprung ins EVO";
                            String message_text = "Folgende Kunden konnten im EVO nicht angelegt werden, da ein oder mehrere Parameter unvollst\u00e4ndig oder fehlerhaft sind. \n" +
                                text_final +
                                "Bitte die Kundenparameter \u00fcberpr\u00fcfen und den Vorgang neu starten. \n" +
                                "Besteht der Fehler weiterhin kann der Absprung ins EVO \u00fcber den IMA nicht erfolgen und der Vorgang muss manuell im EVO fortgesetzt werden.";

                            new Message_dialog(message_titel, message_text).showPage();
                        });

                    }

                    // Meldung 00002: Kunden konnten nicht aktualisiert werden:
                    else if(meldungen_00002.size() > 0) {

                        // Unlike the 00003 branch, these IDs are reused: the retry passes them as
                        // existing_ids so that these persons are sent with update="false".
                        List<String> kunden_ids = new ArrayList<String>();
                        String text = "";
                        for (XML_node node : meldungen_00002) {

                            XML_element xml_element_customer = node.xpath_elem("*[name()='inex:Customer']");

                            String fehlertext = node.xpath_text("*[name()='inex:Text']");
                            String alle_ausser_00002_id = xml_element_customer.xpath_text("@id");

                            // Betroffene Person laden:
                            Managed_document alle_ausser_00002_kunde = Managed_document.load(alle_ausser_00002_id);
                            kunden_ids.add(alle_ausser_00002_id);

                            // Fehlertext aufbauen:
                            text += "- " +
                                String.join(" ",
                                    Strings.nullToEmpty(alle_ausser_00002_kunde.get("Titel")),
                                    Strings.nullToEmpty(alle_ausser_00002_kunde.get("Vorname")),
                                    Strings.nullToEmpty(alle_ausser_00002_kunde.get("Name")) + " (" + fehlertext + ")" +
                                    "" + "\n");
                        }

                        final String text_final = text;

                        // Fehlerdialog im EDT anzeigen:
                        Swing.dispatch_to_edt(() -> {

                            String message_titel = "Fehler beim Absprung ins EVO";
                            String message_text = "Folgende Kunden konnten aufgrund unvollst\u00e4ndiger oder fehlerhafter Parameter im EVO nicht aktualisiert werden: \n" +
                                text_final +
                                "Nach Klick auf 'OK' wird der Absprung ins EVO \u00fcber den Browser erneut gestartet, ohne dass die betroffenen Kunden aktualisiert werden.\n" +
                                "Bitte nach \u00d6ffnen des EVO im Browser alle Kundendaten genau \u00fcberpr\u00fcfen!";

                            Message_dialog dialog = new Message_dialog(message_titel, message_text);
                            dialog.showPage();

                            // Retries only if the user did not cancel, with a new task that reruns
                            // the whole request and excludes the failing persons from updates.
                            // Errors inside that retry are not routed through do_error_handling.
                            if( ! dialog.isDialogCancelled()) {

                                try {

                                    Task_base task = new Task_base() {

                                        @Override protected void asyncExecution() throws Throwable {

                                            setText("EVO im Browser öffnen");

                                            setDescription("Einen Moment bitte ...");

                                            try {
                                                do_request_and_process(kunden_ids);
                                            } finally {
                                                end_progress();
                                            }
                                        }
                                    };

                                    new Progress_dialog(parent_app_window(), new Task[]{task}).show();

                                } catch(Throwable ee) {

                                    // Catches failures while creating or showing the retry's
                                    // progress dialog and shows the exception message under the
                                    // same title.
                                    String ee_text = ee.getMessage();

                                    Swing.dispatch_to_edt(() -> {
                                        new Message_dialog(message_titel, ee_text).showPage();
                                    });
                                }

                            }
                        });
                    }

                }

                // Keine Meldung 00002 oder Meldung 00003, also Standard-Meldung 00001 anzeigen:
                else {

                    // Default case: shows the 00001 text, which is null when the response has no
                    // such message.
                    Swing.dispatch_to_edt(() -> {

                        String message_titel = "Fehler beim Absprung ins EVO";
                        String message_text = text_00001;

                        new Message_dialog(message_titel, message_text).showPage();
                    });

                }

                // Numbers reported under 00004 are saved whichever dialog was chosen above.
                if(meldungen_00004.size() > 0) {
                    // Zurückgemeldete Kundennummern speichern:
                    save_customer_numbers(meldungen_00004);
                }

            } catch(Exception ee) {

                // Nutzer-Fehlermeldung:
                Error_support.report(ee);

                Swing.dispatch_to_edt(() -> {

                    String message_titel = "Fehler beim Absprung ins EVO";
                    String message_text = "Ein technischer Fehler ist aufgetreten. Kontaktieren Sie bitte den technischen Support.";

                    new Message_dialog(message_titel, message_text).showPage();
                });
            }
        }

        else {
            // Fehler protokollieren:
            Error_support.report(e);

            // Auf jeden Fall vorher fehler reporten UND dann die Exception weiterreichen:
            throw e;
        }
    }

}
