/*
 * Provides the UI node for an incoming Inex mail and its context actions: a developer action that
 * applies a mail's contract status to a stored contract, exports, and a reverse of the transfer
 * assignment. The export path runs from createFile through create_xml_string, which writes the
 * chosen mails into an encrypted zip in the temp directory. The revert path runs as a background
 * task: it finds the mails that share the assignment, asks on the Swing event thread whether to
 * delete the documents involved, then reverts each mail while counting progress.
 */
package net.evvemex.ima.gui.node;

import de.zendavio.util.Assert;

import fad.app.error.Error_support;
import fad.app.impl.Application;
import fad.app.impl.dialog.Progress_dialog;
import fad.collection.Insertion_order_set;
import fad.swingXt.Swing;
import fad.swingXt.Swing_table;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.binding.data.Data_model_to_table_model_adapter;
import fad.swingXt.binding.data.Meta_data;
import fad.swingXt.binding.data.Predicate;
import fad.swingXt.event.Swing_progress_event_listener;
import fad.swingXt.node.UI_node;
import fad.swingXt.node.UI_node_action_base;
import fad.swingXt.node.UI_node_context;
import fad.swingXt.table.INDefaultColumnModel;
import fad.swingXt.task.Task_base;
import fad.util.Stopwatch;
import fad.util.SystemUtil;
import fad.util.io.Files;

import ima.controller.Contract;
import ima.controller.IMA_sync_preferences;
import ima.controller.Inex_mail_incoming;
import ima.license.IMA_license;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.CipherOutputStream;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import galteza.text.Strings;

import managed_data.File_line;
import managed_data.Invalid_document_id_error;
import managed_data.Managed_context;
import managed_data.Managed_data_model;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_ui_document;

import net.evvemex.ima.gui.action.Export_action;
import net.evvemex.ima.gui.action.Merge_action;
import net.evvemex.ima.util.Inex_assign_helper;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;

/**
 * Adds Inex-specific actions to the incoming-mail node; is_valid_popup_action decides which of
 * them reach the popup menu.
 */
public class Inex_incoming_mail_ui_node extends Incoming_mail_ui_node{
	
    public Inex_incoming_mail_ui_node(
            Data_model_base.AbstractRecord agent) {
        super(agent);
    }
    
    public Inex_incoming_mail_ui_node(Inex_mail_incoming domainObj) {
        super(domainObj);
    }

    @Override
    protected SortedSet<Swing_action> create_actions() {
    	
        SortedSet<Swing_action> actions = new Insertion_order_set<>();

        // The set returned by the superclass is the one extended and returned, so its actions come
        // first and the ones below are appended to it.
        actions = super.create_actions();

        // The revert action is offered only when the mail's "Aktion" value is the String
        // "Transfer"; null or non-String values skip it.
        Object handlungsbedarf = domain_object().get("Aktion");
        if(handlungsbedarf instanceof String
        		&& Strings.nullToEmpty((String)handlungsbedarf).equals("Transfer")) {
            actions.add(new Revert_transfer_assignment_action());
        }
        
        actions.add(new Export_action("Exportieren (einzeln)", false));
        actions.add(new Export_action("Exportieren (mit zusammenhängenden Mails)", true));
        
        actions.add(new Receive_mail_handler_test_action());

        return actions;
    }
    @Override
    protected boolean is_valid_popup_action(Swing_action_base action)
    {
        // Commands not matched here fall through to the superclass decision.
        switch(action.getActionCommand()) {
        case "cmd_test_receive_mail_handler":
            // The test action appears only in IDE mode, in "dev" debug mode, with the "imadev"
            // license permission or with a developer sync license; Insurance_base_ui_node checks
            // the same four conditions.
            return SystemUtil.IDE_MODE ||
                    Application.isDebugMode("dev") || 
                    IMA_license.ima_license().has_permission("imadev") ||
                    IMA_sync_preferences.ima_sync_preferences().has_license_developer();

        // Kept out of the popup even when create_actions added it.
        case "cmd_revert_transfer_assignment":
            return false;
        case "cmd_export":
        	return true;
        }

        return super.is_valid_popup_action(action);
    }
    
    /**
     * Developer action that reads an "Antrag_Status" mail of the Inex 1.1 configuration and
     * applies its contract status to the stored contract. For a "policiert" status it also issues
     * a follow-up contract and merges matching contracts into it.
     */
    protected class Receive_mail_handler_test_action extends UI_node_action_base {
        public Receive_mail_handler_test_action() {
            this(UI_node_context.global_ui_node_context());
        }
        public Receive_mail_handler_test_action(UI_node_context context) {
            super(context);

            setActionCommand("cmd_test_receive_mail_handler");
            setName("Test ReceiveMailHandler");
        }

        /**
         * Gives the framework a new instance of this action bound to another node context.
         */
        @Override
        protected UI_node_action_base create_ui_node_action(UI_node_context context) {
            return new Receive_mail_handler_test_action(context);
        }
        
        @Override
        protected boolean doExecute() throws Throwable {

            try {
                // Any Managed_exception from loading, storing or querying is only passed to
                // Assert.debug, so the action still reports success.
                Managed_document managed_document = Managed_document.load(Inex_incoming_mail_ui_node.this.id);

                // Documents of any other configuration are left untouched.
                if("evvemex/ima/mail/incoming/inex/1.1/config.xml".equals(managed_document.getConfig())) {

                    XML_element actionName = managed_document.xpath_elem("/*/Aktion");
                    if(actionName != null) {
                        // Only the "Antrag_Status" action is handled; every other action name does
                        // nothing.
                        switch(actionName.text()) {
                            case "Antrag_Status":
                                XML_element contract_elem = managed_document.xpath_elem("/*/Data/Contract");
                                if(contract_elem != null) {
                                    String status = contract_elem.xpath_text("Zustand");
                                    // The contract is looked up through the id attribute of the
                                    // Contract element; if no document exists for it, the mail is
                                    // ignored.
                                    Contract contract = (Contract)Managed_document.existingDocument(contract_elem.attr_val("id"));
                                    if(contract != null) {
                                        String oldStatus = Strings.nullToEmpty(contract.xpath_val("/Contract/Zustand"));
                                        
                                        // Ranks allow only forward moves: with an old rank of 2, a
                                        // new rank of 3 or a different status of equal rank is
                                        // applied, while a rank of 1 is ignored, as is an
                                        // unchanged status.
                                        int rank = Contract.status_order(status);
                                        int oldRank = Contract.status_order(oldStatus);
                                                                                
                                        if(!status.equals(oldStatus) && rank >= oldRank) {
                                            
	                                        // Cancellation also records "Kunde" as the party that
	                                        // cancelled, and "policiert" copies the policy number
	                                        // from the mail. The contract is stored before any
	                                        // follow-up contract is issued.
	                                        contract.set("Zustand", status);
	                                        if("storniert".equals(status))
	                                            contract.set("KuendigungDurch", "Kunde");
	                                        if("policiert".equals(status))
	                                            contract.set("Policiert", managed_document.xpath_val("/*/Data/Contract/Police"));
	                                        contract.setChanged(true);
	                                        contract.store(File_line.file_line("Receive_mail_handler_test_action"));

                                            if("policiert".equals(status)) {
                                                String vsnr = managed_document.xpath_val("/*/Data/Contract/VSNR");
                                                String seal = managed_document.xpath_val("/*/Data/Contract/Seal");
                                                String newPolicenNr = managed_document.xpath_val("/*/Data/Contract/Police");
                                                // The follow-up contract comes from contract.issue()
                                                // and gets the mail's VSNR, a fixed supplier
                                                // document and the new policy number. It is stored
                                                // first, so its id exists and can be left out of the
                                                // query below.
                                                Contract newVertrag = contract.issue();
                                                newVertrag.set("VSNR", vsnr);
                                                newVertrag.set("Geschaeft", "/db/ima/Supplier/INVERS.xml");
                                                newVertrag.set("Policiert", newPolicenNr);
                                                newVertrag.setChanged(true);
                                                newVertrag.store(File_line.file_line("Receive_mail_handler_test_action"));

                                                // The two timings go only to standard output and do
                                                // not affect the result.
                                                Stopwatch sw = Stopwatch.emplace_started();

                                                // Änderungsvertrag finden; einfache Anführungszeichen werden für das XQuery-Literal verdoppelt
   	                                      		String dpp_query_text = "for $r in collection('ima/Contract')"
   	                                      				+ "/Contract[Status='vertrag' and not(@id = '" + newVertrag.id().absolute_id() + "') "
   	                                                    + "and (VSNR = '" + String.valueOf(vsnr).replace("'", "''")
   	                                                    + "' or Seal = '" + String.valueOf(seal).replace("'", "''") + "')"
   	                                      				+ "]return $r";

                                                // The query returns contracts with Status 'vertrag',
                                                // other than the new one, that share either the VSNR
                                                // or the Seal. Single quotes in those values are
                                                // doubled so they cannot end the XQuery string
                                                // literal.
                                                List<XML_node> result = Managed_context.getDefaultContext()
                                                        .getFirstQueryService().queryDocuments(dpp_query_text);
                                                System.out.println("time1: " + sw.elapsed(TimeUnit.MILLISECONDS));
                                                
                                                // Only the id attribute of each hit is kept, because
                                                // merge_docs takes ids.
                                                List<String> toMerge = new ArrayList<>();
                                                sw = Stopwatch.emplace_started();
                                                for(XML_node node: result) {
                                                    toMerge.add(node.xpath_text("@id"));
                                                }
                                                System.out.println("time2: " + sw.elapsed(TimeUnit.MILLISECONDS));
                                                // The merge runs only when at least one other
                                                // contract matched. A failed merge is only logged,
                                                // and the contract changes already stored remain.
                                                if(!toMerge.isEmpty()) {
                                                	try {
														Merge_action.merge_docs(newVertrag.id().absolute_id(), toMerge, true);
													} catch (Throwable e) {
														Assert.debug("ReceiveMailHandler: merge of contracts failed");
													}
                                                }                                                    
                                            }
                                        }
                                    }
                                }
                                break;
                        }
                    }
                }
			} catch (Managed_exception e) {
				Assert.debug(e);
			}
            
            return true;
        }
    }
    
    // ********************************************************************************************************

    public File createFile(boolean withRelated, File exportDir) throws FileNotFoundException{

    	// Export works only on exactly one processed domain object; otherwise null is returned and
    	// no file is created.
    	if(getProcessingDomainObjects().size() != 1) {
    		return null;
    	}
    	
    	Managed_document mnDocument = getMNDocument();

    	// The document description becomes a name that is safe for the file system.
    	String exportName = Files.escapeToFileSystemSafeName(mnDocument.description(), true, 128);

    	if(exportDir != null) {
    		// exportDir is used only to avoid name clashes: if "Mail.imafile" exists there, the
    		// name becomes "Mail Kopie", then "Mail Kopie Kopie", until no clash remains.
    		while(new File(exportDir, exportName.concat(".imafile")).exists()) {
    			exportName = exportName.concat(" Kopie");
    		}
    	}
    	
    	String fileName = exportName.concat(".imafile");

    	// The file is written into the temp directory, not into exportDir, so the caller must move
    	// or copy it.
    	File file = new File(Files.getTempDir(), fileName);
    	// The stream is opened outside the try, so FileNotFoundException reaches the caller. Any
    	// later failure, including a failed cast, is printed, the partial file is closed and
    	// deleted, and null is returned.
    	FileOutputStream fos = new FileOutputStream(file);

    	try {
    		 // A document that is not an Inex_mail_incoming throws ClassCastException here, which
    		 // the catch turns into a null result.
    		 Inex_mail_incoming mail = (Inex_mail_incoming)mnDocument;
    		 List<Inex_mail_incoming> mails = new ArrayList<>();
    		 mails.add(mail);
    		 
    		 // With related mails, the results of the contract query and the damage query are
    		 // combined.
    		 if(withRelated) {
    			 List<Inex_mail_incoming> found = Inex_assign_helper.query_tantamount_mails_by_contract(mail, null, null, true);
    			 found.addAll(Inex_assign_helper.query_tantamount_mails_by_damage(mail, null));
    			 // distinct() removes mails found by both queries. This list replaces the
    			 // single-mail list, so the main mail is exported only if a query returned it.
    			 mails = found.stream().distinct().toList();
    		 }
    		 
    		 // On success this call closes fos itself.
    		 create_xml_string(mnDocument, mails, fos);
    	}
    	catch(Exception e) {
    		// The failure is only printed; callers see it only as a null return.
    		e.printStackTrace();
    		try {
    			fos.close();
    		} catch(IOException ignored) {
    		}
    		// Deleting the partial file keeps a truncated export from being left behind.
    		file.delete();
    		return null;
    	}
    	
        return file;
    }

    /**
     * Layers the streams as writer over zip over cipher over os and writes a single entry,
     * "data.xml". That entry holds a root element named after the main document's entity base
     * name, with its id and the application as source, wrapping the XML of each mail in list
     * order. On return os has been closed.
     */
    protected void create_xml_string(Managed_document main_document, List<Inex_mail_incoming> documents, OutputStream os) throws IOException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeySpecException, InvalidKeyException {

		// Everything written below is compressed first and then encrypted, because the zip stream
		// writes into the cipher stream.
		CipherOutputStream cipherOutputStream = createStringEncrypter().getEncryptingOutputStream(os);

		ZipOutputStream zos = new ZipOutputStream(cipherOutputStream);
		OutputStreamWriter osw = new OutputStreamWriter(zos, Xml.standardEncoding);

		// The root element takes the configuration's entity base name, not a fixed tag.
		String elementName = main_document.configuration().entity_base_name();

		ZipEntry entry = new ZipEntry("data.xml");
		zos.putNextEntry(entry);

		osw.write("<?xml version=\"1.0\" encoding=\"".concat(Xml.standardEncoding).concat("\"?>"));

		osw.write("<");
		osw.write(elementName);

		osw.write(" ");
		osw.write("id=\"");
		osw.write(main_document.id().absolute_id());
		osw.write("\"");

		osw.write(" ");
		osw.write("source=\"");
		osw.write(Application.getInstance().toString());
		osw.write("\"");
		
		osw.write(">");

		for(Inex_mail_incoming document: documents) {
			String xml = document.toXml(false);
			// Removes every self-closing Reference element with relation="Document". For example,
			// <Reference id="a" relation="Document"/> disappears, while other Reference elements
			// stay. The reluctant [^>]*? parts keep each match inside one tag.
			xml = xml.replaceAll("<Reference [^>]*?relation=\"Document\"[^>]*?/>", "");
			osw.write(xml);
		}

        osw.write("</".concat(elementName).concat(">"));

	    // The writer buffers characters, so it must be flushed before closeEntry, or the end of
	    // the XML would be missing from the entry.
	    osw.flush();
	
	    zos.flush();
	    zos.closeEntry();
	
	    System.out.println("Ende Export");
	
	    zos.flush();
	    // Closing the zip stream also closes the cipher stream, which writes its final block, and
	    // through it os. The explicit flush and close of os come after that.
	    zos.close();
	    os.flush();
	    os.close();
	}
	

    @Override
    public Inex_mail_incoming domain_object() {
        // Narrows the type for callers; a node built on another kind of record fails here with
        // ClassCastException.
        return (Inex_mail_incoming)super.domain_object();
    }

    
    // ************************************************************************************
    
    protected class Revert_transfer_assignment_action extends UI_node_action_base implements Swing_progress_event_listener{
        public Revert_transfer_assignment_action() {
            this(UI_node_context.global_ui_node_context());
        }

        public Revert_transfer_assignment_action(UI_node_context context) {
            super(context);

            setActionCommand("cmd_revert_transfer_assignment");

            setName("Zuordnung aufheben");
        }

        @Override
        protected UI_node_action_base create_ui_node_action(UI_node_context context) {
            return new Revert_transfer_assignment_action(context);
        }

        /**
         * Reverses the transfer assignment of the current node's mail and of the mails assigned
         * along with it, inside a progress dialog.
         */
        @Override
        protected boolean doExecute() throws Throwable {

        	// With no current node there is nothing to revert, and the action ends as successful.
        	Iterator<UI_node> it = ui_node_context().current_node_iterator();
        		
        	if(!it.hasNext()) {
        		return true;
        	}
        	
        	
            // The revert runs inside this task, and its errors are reported there rather than
            // thrown to the action.
            Task_base task = new Task_base() {
                @Override
                protected void asyncExecution() {
                	
                	try {
                	
                    setText("Zuordnung aufheben");
                    
                    // Only the first current node is used, and the iterator is read inside the
                    // task.
                    Inex_mail_incoming mail = (Inex_mail_incoming)it.next().domain_object();
                    
                    boolean removeGroup = true;
                	List<Inex_mail_incoming> found = new ArrayList<>();
                    
                    // The three assignment elements decide which mails are reverted together. An
                    // element counts as assigned only when its lastChange attribute is non-empty,
                    // and it is checked in the order customer, damage, contract. If none of them
                    // has lastChange, the damage text and then the contract text select an
                    // "imported" tantamount query instead.
                    XML_element contractElement = mail.xpath_elem("/Mail/Data/Assignment/Assigned_customer");
                    XML_element seriesElement = mail.xpath_elem("/Mail/Data/Assignment/Assigned_contract");
                    XML_element damageElement = mail.xpath_elem("/Mail/Data/Assignment/Assigned_damage");

                    List<Predicate> predicates = new ArrayList<>();

                    // A customer assignment reverts every mail assigned to the same customer.
                    if(contractElement != null && !contractElement.attr_val("lastChange").isEmpty()) {
                        
                    	predicates.add(new Predicate("assigned_customer", "eq", contractElement.text()));
                        
                        found = mail.query_targeted_assigned_mails(predicates);
                    }
                    else if(damageElement != null && !damageElement.attr_val("lastChange").isEmpty()) {
                        // Es wurde bereits einem Schadenfall zugeordnet
                        predicates.add(new Predicate("assigned_damage", "eq", damageElement.text()));
                        
                        found = mail.query_targeted_assigned_mails(predicates);
                        
                        // If the mail also has a series assignment, and other mails of that series
                        // are assigned to a different damage, the group is kept and only the
                        // mail's own assignment is removed.
                        if(seriesElement != null && !seriesElement.attr_val("lastChange").isEmpty()) {
                            List<Predicate> predicates1 = new ArrayList<>();
                            
                            predicates1.add(new Predicate("assigned_damage", "ne", damageElement.text()));
                            predicates1.add(new Predicate("assigned_contract", "eq", seriesElement.text()));
                            
                            if(!mail.query_targeted_assigned_mails(predicates1).isEmpty()) {
                                // es wurde bereits einem anderen Schaden aus der Serie zugeordnet;
                                removeGroup = false;                            
                            }
                        }
                    }                        
                    else if(seriesElement != null && !seriesElement.attr_val("lastChange").isEmpty()) {
                        // With no damage element the damage is matched as an empty string, so only
                        // mails of the series without a damage assignment are collected.
                        String damageText = damageElement == null ? "" : Strings.nullToEmpty(damageElement.text());

                        predicates.add(new Predicate("assigned_contract", "eq", seriesElement.text()));
                        predicates.add(new Predicate("assigned_damage", "eq", damageText));
                        
                        found = mail.query_targeted_assigned_mails(predicates);

                        List<Predicate> predicates1 = new ArrayList<>();

                        predicates1.add(new Predicate("assigned_contract", "eq", seriesElement.text()));
                        predicates1.add(new Predicate("assigned_damage", "ne", damageText));
                        
                        // Mails of the same series that point to another damage also keep the
                        // group.
                        if(!mail.query_targeted_assigned_mails(predicates1).isEmpty()) {
                            // es wurde bereits einem anderen Schaden aus der Serie zugeordnet;
                            removeGroup = false;
                        }
                    }
                    else if(damageElement != null && !damageElement.text().isEmpty()) {
                        // Without lastChange, the mails found are the "imported" mails with the
                        // same damage.
                        found = Inex_assign_helper.query_tantamount_mails_by_damage(mail, "imported");

                    }
                    else if(seriesElement != null && !seriesElement.text().isEmpty()) {
                        // The same search for the contract, without the damage.
                        found = Inex_assign_helper.query_tantamount_mails_by_contract(mail, "imported", false);
                    }

                    // If no related mail is found, at least the mail itself is reverted.
                    if(found.isEmpty()) {
                    	found.add(mail);
                    }

                    // The range is the number of mails, and revert advances the progress by one
                    // per mail.
                    start_progress(0, found.size());

                    // revert runs in this task, before its finally block ends the progress; only
                    // the confirmation dialog is shown on the Swing event thread.
                    Revert_transfer_assignment_action.this.revert(found, removeGroup);
                
                	}
                	catch(Throwable e) {
                		// The finally block ends the progress even when the lookup or the revert
                		// fails.
                		Error_support.report(e);
                	}
                	finally {
                		end_progress();
                	}

                }

            };
            
            // The dialog receives the task, and the progress calls above are made on that task.
            new Progress_dialog(task).show();

            return true;
        }

        /**
         * Collects the deletable document ids of all mails, passing removeGroup on. When there are
         * any, it waits for confirmation on the Swing event thread. Then it reverts each mail and
         * clears its temporary data.
         */
        private void revert(List<Inex_mail_incoming> mails, boolean removeGroup) {
            
            List<String> deletable_ids = new ArrayList<>();
            for( Inex_mail_incoming mail: mails) {
            	deletable_ids.addAll(mail.get_deletable_ids(removeGroup));
            }
                    
            boolean confirm = true;
            
            if(!deletable_ids.isEmpty()) {
                boolean[] answer = {false};
                try {
                    // invokeAndWait blocks this task until the modal dialog closes, so the answer
                    // is read only after the user has chosen.
                    SwingUtilities.invokeAndWait(() -> answer[0] = show_deletable_docs(deletable_ids));
                } catch(InterruptedException e) {
                    // An interrupt or a failed dialog leaves the answer false, so nothing is
                    // reverted.
                    Thread.currentThread().interrupt();
                } catch(InvocationTargetException e) {
                    Error_support.report(e.getCause());
                }
                confirm = answer[0];
            }
            
            if(confirm) {
            	for( Inex_mail_incoming mail: mails) {
            		// Each mail is reverted separately: one failure is reported and the remaining
            		// mails are still processed.
            		try {
                	   
            			mail.revert(removeGroup, messageSourceHelper());
            			mail.clear_temp();
            		}
            		catch(Throwable e){
                		Error_support.report(e);
            		}
            		finally {
            			// Progress advances even when a mail fails, so the count reaches the
            			// number of mails.
            			increment_progress();
            		}
            	}
            }
        }
    	        
        /**
         * Shows the ids as a table in a modal dialog built from the delete_inex_documents.xml
         * layout and returns the user's choice. If the layout cannot be read, the result is false.
         */
        private boolean show_deletable_docs(List<String> deletable_ids) {
            try {
                Managed_ui_document.Managed_processor mdp = new Managed_ui_document.Managed_processor();
          
                JComponent component = mdp.component( "evvemex/ima/mail/incoming/inex/1.1/delete_inex_documents.xml");
                
                Swing_table table = Swing.find_swing_table(component);
                table.setAutoCreateColumnsFromModel(true);
            
                // Duplicate ids are removed. An invalid id is rethrown as RuntimeException, which
                // invokeAndWait returns as an InvocationTargetException, so revert reports it.
                Collection<Managed_document_id> mdIdList = deletable_ids.stream()
                .distinct()
                .map( (id) -> {
                    
                    try {
                        return new Managed_document_id( id);
                    } catch (Invalid_document_id_error e) {
                        throw new RuntimeException( e);
                    }
                    
                }).collect(Collectors.toList());

                Managed_data_model md_model = new Managed_data_model(mdIdList);
                // The single column shows each document's description attribute under the heading
                // "Beschreibung".
                md_model.addField( Meta_data.create( "description", "@description", "Beschreibung"));
                
                
                Data_model_to_table_model_adapter tm = new Data_model_to_table_model_adapter(md_model);
                
                table.setColumnModel(new INDefaultColumnModel());
                table.setModel(tm);
                
                // The dialog is 620 by 400 over the application window.
                return show_component_modal(component, parent_app_window().getComponent(), 620, 400);
            }
            catch(IOException e) {
                return false;
            }
        }
    }

}
