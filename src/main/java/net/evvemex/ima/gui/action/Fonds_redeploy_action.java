/*
 * Runs a fund redeployment for a set of customers in a background task behind a progress dialog.
 * For each customer element it builds an investment note from the customer's Note, waits until
 * that customer's depot rate tasks are done, stores the note, prints it to get an archive document
 * and stores an outgoing e-mail with that document attached. A failure at any of the three stages
 * records the customer id in that stage's list and moves on to the next customer. The lists are
 * handed to the redeployment document's transformation and decide which summary dialog appears;
 * then the Fonds_redeployment instance is stored and cleared and the application's e-mail task is
 * started if it is idle.
 */
package net.evvemex.ima.gui.action;

import de.zendavio.util.Assert;

import fad.app.error.Error_support;
import fad.app.impl.Application;
import fad.app.impl.dialog.Message_dialog;
import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.Swing;
import fad.swingXt.task.Task_base;

import fusion.lang.Objects;

import ima.controller.Fonds_redeployment;
import ima.controller.Investment_note;
import ima.controller.Mail_outgoing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import managed_data.File_line;
import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_relation_list;
import managed_data.Managed_ui_document;
import managed_data.print.Printing;

import net.evvemex.ida.gui.action.Managed_abstract_action;
import net.evvemex.ima.IMA_app_advisor;
import net.evvemex.xml.om.types.Archive_document;
import net.evvemex.xml.om.types.Fonds;

import ixrerix.XML_element;
import ixrerix.XML_node;

public class Fonds_redeploy_action extends Managed_abstract_action {
  
  public Fonds_redeploy_action() {
    super( "cmd_fonds_redeploy");
    setAsyncExecutionEnabled( true );
  }

  @Override
  protected boolean doExecute() throws Throwable {
    
    final Progress_dialog progress_dialog = create_progress_dialog( new Redeploy_task(getParameters()));
    
    Swing.dispatch_to_edt(() -> progress_dialog.showPage());
    
    return true;
  }

  // Internal class
  public class Redeploy_task extends Task_base {
    
    /**
     * Copy of the action parameters; at the end of the run the four result lists are added to it
     * and the whole map is passed to the redeployment document's transformation.
     */
    Map<Object, Object> action_params = new HashMap<>();
    
    public Redeploy_task( final Map<Object, Object> map ) {
      action_params.putAll( map );
    }

    @Override
    protected void asyncExecution() throws InterruptedException {
      caption("Fondsumschichtung");
      setDescription("Vorgang wird ausgef\u00fchrt");
      
      Optional optional = parent_ui_document();
      // The redeployment document is the managed document behind the parent UI document, or null
      // when there is no parent.
      Managed_document fonds_document = optional.isPresent() ? ((Managed_ui_document) optional.get()).getMNDocument() : null;
      
      XML_element customers_root = null;
              
      // Any parameter value that is an XML_element is taken as the customers root; if several are
      // present, the last one met wins, and HashMap iteration order is unspecified.
      for ( Object o : action_params.keySet() ) {
        final Object value = action_params.get(o);
        if ( value instanceof XML_element) {
          customers_root = Objects.cast(value);
        }
      }
      // Without such a parameter (the view's button hands none), the redeployment's own customers.
      if ( customers_root == null && fonds_document != null ) customers_root = fonds_document.xpath_elem( "/*/Customers" );
      
      List<XML_node> customers = customers_root.xpath( "Customer" );
      
      List<String> failed_reports = new ArrayList<String>();
      List<String> failed_mails = new ArrayList<String>();
      List<String> failed_print = new ArrayList<String>();
      List<String> successful_customers = new ArrayList<String>();
      
      // One step per customer; the step is taken in the finally block, so skipped customers
      // advance the bar as well.
      start_progress(0, customers.size() ); 
      for ( XML_node customer : customers  ) {
        try {
          String customer_id = customer.xpath_text( "@id" );
          // Each depot id gives a task name, e.g. depot id 42 gives "get_rates_task_42", which is
          // polled below.
          List<XML_node> depot_ids = customer.xpath( "Note/Kundendepots/*/@id" );
          ArrayList<String> rate_task_names = new ArrayList<>();
          for (XML_node depot_id : depot_ids) {
            rate_task_names.add("get_rates_task_" + depot_id.text());
          }

          String customer_name = "";
          // A failed customer lookup is only logged: the name shown may be empty or partial, and
          // the customer is still processed.
          try {
            Managed_document customer_doc = Managed_document.load(customer_id);
            customer_name += customer_doc.get("Vorname");
            customer_name += " ";
            customer_name += customer_doc.get("Name");
          }
          catch ( Exception e ) {
            Assert.debug( e );
          }

          setDescription("Dokumentation erzeugen und E-Mail versenden an " + customer_name );

          Managed_document investment_note;
          try {
            XML_element note_copy = customer.xpath_elem( "Note" );
            investment_note =  create( note_copy, fonds_document );
            ((Investment_note)investment_note).set_on_redeploy( true );

            if ( investment_note != null) {
              Map<Object, Object> note_params = new HashMap<>();
              note_params.put( "on_data_transfer", "true" );
              note_params.put( "on_redeploy", "true" );
              // First transformation runs with the on_data_transfer and on_redeploy flags in its
              // parameters.
              investment_note.transform( true, note_params );

              // Wait until all rate tasks of the customer's depots have finished
              boolean wait = true;
              // Each task name starts as pending (true) and is set to false once no running task
              // has that name; a name that has been cleared stays cleared.
              HashMap<String, Boolean> rate_task_status = new HashMap<>();
              for (String name : rate_task_names) {
                  rate_task_status.put(name, true);
              }
              // Polls every 100 ms until no name is pending; with no depots the map is empty and
              // the loop ends on the first pass.
              while (wait) {
                for (String name : rate_task_names) {
                  if (Task_base.running_tasks(name).size() == 0) {
                    rate_task_status.replace(name, false);
                  }
                }
                if (!rate_task_status.containsValue(true)) {
                  wait = false;
                }
                else Thread.sleep(100);
              }

              // Second transformation, without parameters, once the rate tasks are done; the note
              // is then marked changed and stored.
              investment_note.transform( true );
              investment_note.setChanged();
              investment_note.store( File_line.file_line( "fonds_redeploy" ));
            }
          }
          catch ( Exception e ) {
            // Any failure while creating, transforming or storing the note skips printing and
            // mailing for this customer.
            failed_reports.add( customer_id );
            Error_support.report( e );
            continue;
          }

          Archive_document archive_document;
          try {
            // Printing uses the second entry of the note's document infos; the archive document is
            // then read as the first entry of the note's "Document-Objekt" relation.
            Printing printer = investment_note.getDocumentInfos().get( 1 );
            printer.print(); 

            archive_document = (Archive_document)((Managed_relation_list) investment_note.get("Document-Objekt")).get(0);
          }
          catch ( Exception e) {
            failed_print.add( customer_id );
            Error_support.report( e );
            continue;
          }

          try {
            Fonds fonds = (Fonds) Managed_document.load(fonds_document.xpath_val("/*/Fonds"));

            String fonds_infos = "";

            // Builds the text "Name (ISIN/WKN)" from the fund's fields, used in both the
            // description and the subject.
            fonds_infos += (String)fonds.get("Name");
            fonds_infos +=  " ("; 
            fonds_infos += (String)fonds.get("ISIN");
            fonds_infos += "/"; 
            fonds_infos += (String)fonds.get("WKN"); 
            fonds_infos += ")"; 

            Mail_outgoing mail_outgoing = Mail_outgoing.class.cast( Managed_document.create( "evvemex/ima/mail/outgoing/1.1/config.xml") );
            // The mail document is turned RICH before any field is set on it.
            mail_outgoing.turn_into( Managed_document.StateType.RICH );
            mail_outgoing.set("Beschreibung", "Dokumentation zur Umschichtung des Fonds " + fonds_infos);
            mail_outgoing.set( "Subject", "Dokumentation zur Umschichtung des Fonds " + fonds_infos );

            XML_element message_wrapper = mail_outgoing.xml_root_element().append_element( "Context_Message" );
            // Durch alle Inhalte des Mail-Inhaltseitenpanel loopen und an das Empfängerpanel hängen
            List<XML_node> message_texts = fonds_document.xpath( "/*/Customers/Customer[@id=\"" + customer_id + "\"]/Email_inhalt/*|"
                + "/*/Customers/Customer[@id=\"" + customer_id + "\"]/Email_inhalt/text()" );
            for (XML_node text : message_texts) {
              if (text.text().isEmpty() ) message_wrapper.append_element( "br" );
              else message_wrapper.appendText( text.text() );
            }
            
            message_wrapper.append_element("br");

            mail_outgoing.add_reference( "Receiver_to", customer_id );

            // An existing References element is reused, otherwise one is appended to the root.
            XML_element references = mail_outgoing.xpath_elem( "/*/References" );
            if (references == null) {
              references = mail_outgoing.xml_root_element().append_element( "References" );
            }

            // Attaches the archive document by its absolute id and its FileType value.
            XML_element reference = references.append_element("Reference");
            reference.attr_val("relation" ,"Attachment" );
            reference.attr_val("id", archive_document.id().absolute_id());
            reference.attr_val("filetype", (String)archive_document.get( "FileType" ));

            mail_outgoing.xml_root_element().append_element( "Temp" ).append_child( "<Signature>false</Signature>" );
            // The mail is stored with State "outbox".
            mail_outgoing.set("State","outbox");

            mail_outgoing.setChanged();
            mail_outgoing.store(File_line.file_line("fonds_redeploy"));
          }
          catch ( Exception e) {
            failed_mails.add(customer_id);
            Error_support.report( e );
            continue;
          }

          // Reached only when note, print and mail all succeeded for this customer.
          successful_customers.add( customer_id );
        }
        finally
        {
          increment_progress();
        }
      }
      Thread.sleep( 100 );
      end_progress();

      // Result keys are read by the redeployment document's transformation;
      // "successfull_customers" is spelled as it stands here.
      action_params.put( "note_failed", failed_reports );
      action_params.put( "print_failed", failed_print );
      action_params.put( "email_failed", failed_mails );
      action_params.put( "successfull_customers", successful_customers );
      fonds_document.transform( true, action_params );

      // The success dialog needs at least one successful customer and empty failure lists; with no
      // customers at all, the failure dialog is shown.
      if ( successful_customers.size() > 0 && failed_reports.size() == 0 && failed_print.size() == 0 && failed_mails.size() == 0) {
        final Message_dialog message_dialog = new Message_dialog();
        message_dialog.setTitle( "Vorgang erfolgreich ausgef\u00fchrt" );
        message_dialog.setMessage( "Es wurden f\u00fcr alle ausgew\u00e4hlten Kunden Dokumentationen erzeugt, sowie die PDFs im Archiv abgelegt\n"
            + "Diese werden nun im Hintergrund per E-Mail an die Kunden versendet." );
        
        // Dialogs are shown on the event thread because this method runs in the background task.
        Swing.dispatch_to_edt(() -> message_dialog.show());
        
      }                  
      else {
        final Message_dialog message_dialog = new Message_dialog();
        message_dialog.setTitle( "Vorgang konnte nicht f\u00fcr alle Kunden erfolgreich ausgef\u00fchrt werden" );
        message_dialog.setMessage( "F\u00fcr nicht alle Kunden konnte die Dokumentation erzeugt, ins Archiv abgelegt und per E-Mail versendet werden.\n"
            + "Anhand des gedruckten Fehlerprotokolls k\u00f6nnen diese Kunden \u00fcberpr\u00fcft und manuell bearbeitet werden." );
        
        Swing.dispatch_to_edt(() -> message_dialog.show());
      }
      
      // Store the fonds redeployment instance, then clear it
      Fonds_redeployment fonds_redeployment = Fonds_redeployment.instance();
      // A store failure is only reported; clear() runs either way.
      try {
          fonds_redeployment.store( File_line.file_line( "fonds_redeploy" ) );
      } catch (Managed_exception e) {
          Error_support.report(e);
      } 
      fonds_redeployment.clear();

      IMA_app_advisor adv = (IMA_app_advisor) Application.app_advisor();
      // The e-mail task is started only when it is not already running.
      if (!adv.email_task.is_running()) {
        adv.email_task.execute();
      }
    }
  }
}
