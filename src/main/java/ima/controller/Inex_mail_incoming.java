/*
 * Assigns imported incoming mails to a customer and a damage or contract, and undoes such an
 * assignment. The assign methods walk a list of mails. Only the first mail merges its embedded
 * Contract or Damage XML into the target documents, and the asset ids that merge yields are shared
 * by every mail of the list. Each mail then records its targets in /Mail/Data/Assignment, gains
 * Kunde, Vertrag or Schaden references and is flagged Status imported. revert and
 * get_deletable_ids later read that Assignment element and its lastChange attributes to decide
 * which documents to delete, so it must be written before either runs.
 */
package ima.controller;

import fad.app.error.Error_support;
import fad.swingXt.binding.data.CompoundPredicate;
import fad.swingXt.binding.data.Predicate;
import fad.swingXt.event.Default_message_event_bus;
import fad.swingXt.event.Default_progress_event_bus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import galteza.text.Strings;

import managed_data.File_line;
import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_fetch_request;

import net.evvemex.ima.gui.action.Merge_action;
import net.evvemex.ima.util.Inex_assign_helper;
import net.evvemex.xml.om.types.Archive_document;

import ixrerix.XML_element;
import ixrerix.XML_node;

public class Inex_mail_incoming
     extends Mail_incoming
{
     /**
      * Returns the imported mails that match all given predicates, combined by AND with Status eq
      * imported and fetched through the inex mail config. An empty predicate list returns an empty
      * list with no fetch, so a request holding only the Status condition, which would select
      * every imported mail, is never sent.
      */
     public List<Inex_mail_incoming> query_targeted_assigned_mails ( List<Predicate> id_comps )
       throws Throwable
     {
       if (id_comps.isEmpty())
           return new ArrayList<> ();

       Managed_fetch_request req = new Managed_fetch_request.ManagedDocumentFetchRequest<>
                     ( "evvemex/ima/mail/incoming/inex/1.1/config.xml" );

       CompoundPredicate comp = new CompoundPredicate ( "and" );
       comp.add ( new Predicate("Status", "eq", "imported" ));
       for (Predicate id_comp : id_comps) comp.add ( id_comp ); 
       req.add ( comp );
       List<Managed_document> list = req.execute ();

        List<Inex_mail_incoming> ret_list = new ArrayList<> ();
        // Each fetched document is cast; a document that is not an Inex_mail_incoming raises
        // ClassCastException and ends the query.
        for (Managed_document o : list)
            ret_list.add ( (Inex_mail_incoming) o );

        return ret_list;
     }

     /**
      * Loads the customer by id, and the contract only when its id is non-empty; a null contract
      * id is not accepted, so pass an empty string for none. It then delegates with a fresh asset
      * list, all changed flags false, no asset-only merge and document merge on. A load failure
      * propagates before any mail is touched.
      */
     public void assign_tantamount_mails_by_damage ( final List<Inex_mail_incoming> mails,
                                                     Managed_document assigned_damage,
                                                     String assigned_customer_id,
                                                     String assigned_contract_id,
                                                     Default_progress_event_bus progress_bus,
                                                     Default_message_event_bus messages_bus )
       throws Managed_exception
     {
       Managed_document assigned_customer  = Managed_document.load ( assigned_customer_id );
       Managed_document assigned_contract = null;

       if (!assigned_contract_id.isEmpty()) 
           assigned_contract = Managed_document.load ( assigned_contract_id );

       assign_tantamount_mails_by_damage ( mails,assigned_customer, assigned_damage,
                                           assigned_contract, new ArrayList<String>(), 
                                           progress_bus, messages_bus, false, false, 
                                           false, false, true );
     }

     /**
      * Failures are caught and reverted per mail, so one bad mail does not stop the rest, and this
      * method itself does not throw. The changed flags decide which targets get a lastChange
      * attribute, and revert deletes only those. For example, customer_was_changed true with the
      * others false marks only Assigned_customer, so a revert deletes the customer and the listed
      * assets but keeps the damage and the contract. asset_ids is the caller's list and is
      * extended in place.
      */
     public void assign_tantamount_mails_by_damage ( final List<Inex_mail_incoming> mails,
                                                     final Managed_document assigned_customer,
                                                     final Managed_document assigned_damage,
                                                     final Managed_document assigned_contract,
                                                     final List<String> asset_ids,
                                                     final Default_progress_event_bus progress_bus,
                                                     final Default_message_event_bus messages_bus,
                                                     final boolean customer_was_changed,
                                                     final boolean damage_was_changed,
                                                     final boolean contract_was_changed,
                                                     final boolean first_merge_assets,
                                                     final boolean first_merge_docs )
     {
       // Ids are resolved once, before the loop. assigned_customer and assigned_damage must be
       // non-null, while a null contract gives an empty contract id.
       final String f_assigned_customer_id = assigned_customer.id().absolute_id();
       final String f_assigned_contract_id = assigned_contract != null ? assigned_contract.id()
                                                                                          .absolute_id() 
                                                                       : "";
       final String f_assigned_damage_id = assigned_damage.id().absolute_id();
       int mail_idx = 0;
       for (Inex_mail_incoming mail : mails)
       {
           try 
           {
            // Only the first mail merges. mails.size() > 1 is passed as the multiple flag, which
            // lets the merge run even when the contract or damage was changed. The returned ids go
            // into asset_ids and so appear in every later mail's Assigned_assets.
            if (mail_idx == 0 && first_merge_docs)
                asset_ids.addAll ( merge_xml_by_damage ( mail, assigned_damage, assigned_contract,
                                                         f_assigned_customer_id, mails.size() > 1,
                                                         contract_was_changed, damage_was_changed, 
                                                         first_merge_assets ) );

            Inex_assign_helper.assign_documents ( mail, f_assigned_customer_id, f_assigned_damage_id,
                                                  messages_bus );  // before assignment!
            
            XML_element assignment_node = mail.get_assignment_element ();
            XML_element customer_node = assignment_node.xpath_elem ( "Assigned_customer" );
            XML_element contract_node = assignment_node.xpath_elem ( "Assigned_contract" );
            XML_element damage_node = assignment_node.xpath_elem ( "Assigned_damage" );

            customer_node.setText ( f_assigned_customer_id );
            damage_node.setText ( f_assigned_damage_id );

            // Without a contract, Assigned_contract keeps its former text, which is empty when the
            // Assignment was just created.
            if (!f_assigned_contract_id.isEmpty()) 
                contract_node.setText ( f_assigned_contract_id );

            // lastChange is set from the target's modification string only for targets flagged as
            // changed; revert treats a non-empty lastChange as the mark for deletion.
            if (customer_was_changed) customer_node.attr_val ( "lastChange", assigned_customer.last_modification_string() );
            if (contract_was_changed) contract_node.attr_val ( "lastChange", assigned_contract.last_modification_string() );
            if (damage_was_changed) damage_node.attr_val ( "lastChange", assigned_damage.last_modification_string() );

            if (!asset_ids.isEmpty())
            {
                XML_element asset_ids_node = assignment_node.emplace_element ( "Assigned_assets" );
                for (String asset_id : asset_ids)
                    asset_ids_node.append_element("Asset").setText(asset_id);
            }


            mail.add_reference ( "Kunde", f_assigned_customer_id );
            mail.add_reference ( "Vertrag", f_assigned_contract_id );
            mail.add_reference ( "Schaden", f_assigned_damage_id );
            // query_targeted_assigned_mails filters on this imported status, and revert sets it
            // back to waiting.
            mail.flag_document ( "Status", "imported", true );
           }
           catch ( Throwable ex )
           {
             // Any failure undoes this mail's assignment and clears its Temp selections. The loop
             // then continues with the next mail. With several mails the entities are shared by the
             // others, so the Assignment goes first and revert deletes none of them.
             Error_support.report ( ex );
             XML_element shared_assignment = mail.xpath_elem ( "/Mail/Data/Assignment" );
             if (mails.size() > 1 && shared_assignment != null) shared_assignment.remove ();
             mail.revert (messages_bus);
             mail.clear_temp (); // Falls einer der Angegebenen Temp
           }                     // Daten Refernenz auf nun geloeschte
                                 // Objekte ist. 
           finally
           {
             // Progress advances once per mail, whether the mail succeeded or was reverted.
             progress_bus.increment_progress();
           }
           // The index grows after the try, so if the first mail fails, its merge is not retried
           // on the second mail.
           mail_idx++;
       }
     }

     /**
      * Returns the existing Assignment element. When there is none, it appends one under
      * /Mail/Data with five empty target children, so callers can look up Assigned_customer and
      * the others by name. /Mail/Data must already exist.
      */
     public XML_element get_assignment_element ()
     {
       XML_element assignment_element = xpath_elem ( "/Mail/Data/Assignment" );
       
       if (assignment_element == null)
       {
         assignment_element = xpath_elem ( "/Mail/Data" ).append_element 
                                           ( "Assignment" );   
         assignment_element.append_element ( "Assigned_customer" );
         assignment_element.append_element ( "Assigned_contract" );
         assignment_element.append_element ( "Assigned_damage" );
         assignment_element.append_element ( "Assigned_broker" );
         assignment_element.append_element ( "Assigned_assets" );
       }

       return assignment_element;
     }

     /**
      * Loads the customer by id, then delegates with a fresh asset list, both changed flags false,
      * no asset-only path and document merge on. A load failure propagates before any mail is
      * touched.
      */
     public void assign_tantamount_mails_by_contract ( final List<Inex_mail_incoming> mails,
                                                       Managed_document assigned_contract,
                                                       String assigned_customer_id,
                                                       Default_progress_event_bus progress_bus,
                                                       Default_message_event_bus messages_bus )
       throws Managed_exception
     {
       Managed_document assigned_customer = Managed_document.load ( assigned_customer_id );

       assign_tantamount_mails_by_contract ( mails,assigned_customer, assigned_contract,
                                             new ArrayList<String>(), progress_bus,
                                             messages_bus, false, false, false, true );
     }

     /**
      * Contract-only counterpart of the damage variant. It writes only Assigned_customer and
      * Assigned_contract and adds only Kunde and Vertrag references, leaving Assigned_damage as it
      * is. assigned_contract must be non-null here. Failure handling and progress work as in the
      * damage variant.
      */
     public void assign_tantamount_mails_by_contract ( final List<Inex_mail_incoming> mails,
                                                       final Managed_document assigned_customer,
                                                       final Managed_document assigned_contract,
                                                       final List<String> asset_ids,
                                                       final Default_progress_event_bus progress_bus,
                                                       final Default_message_event_bus messages_bus,
                                                       final boolean customer_was_changed,
                                                       final boolean contract_was_changed,
                                                       final boolean first_merge_assets,
                                                       final boolean first_merge_docs )
     {
       final String f_assigned_customer_id = assigned_customer.id().absolute_id();
       final String f_assigned_contract_id = assigned_contract.id().absolute_id();
       int mail_idx = 0;
       for (Inex_mail_incoming mail : mails)
       {
           try 
           {
             XML_element mail_contract = mail.xpath_elem ( "/Mail/Data/Contract" );

             // The first mail merges its embedded Contract when it has one and either the contract
             // is unchanged or several mails are processed. Otherwise, when first_merge_assets is
             // set, only the assets are assigned. Example: one mail with contract_was_changed true
             // and first_merge_assets true skips the XML merge and takes the asset-only branch.
             if (mail_idx == 0 && first_merge_docs 
                               && mail_contract != null 
                               && (!contract_was_changed || mails.size() > 1))
             {
               asset_ids.addAll ( merge_xml ( mail, mail_contract, assigned_contract, 
                                              f_assigned_customer_id ) );
             }
             else if (mail_idx == 0 && first_merge_docs && first_merge_assets)
             {
               Collection<String> ml_ids = Merge_action.assign_assets ( assigned_contract,
                                                                        mail, f_assigned_customer_id ).values();
               asset_ids.addAll ( ml_ids );
             }
                                                  
            Inex_assign_helper.assign_documents ( mail, f_assigned_customer_id, f_assigned_contract_id,
                                                  messages_bus );  // before assignment!
            
            XML_element assignment_node = mail.get_assignment_element ();
            XML_element customer_node = assignment_node.xpath_elem ( "Assigned_customer" );
            XML_element contract_node = assignment_node.xpath_elem ( "Assigned_contract" );

            customer_node.setText ( f_assigned_customer_id );
            contract_node.setText ( f_assigned_contract_id );

            if (customer_was_changed) customer_node.attr_val ( "lastChange", assigned_customer.last_modification_string() );
            if (contract_was_changed) contract_node.attr_val ( "lastChange", assigned_contract.last_modification_string() );

            if (!asset_ids.isEmpty())
            {
                XML_element asset_ids_node = assignment_node.emplace_element ( "Assigned_assets" );
                for (String asset_id : asset_ids)
                    asset_ids_node.append_element ("Asset").setText ( asset_id );
            }

            mail.add_reference ( "Kunde", f_assigned_customer_id );
            mail.add_reference ( "Vertrag", f_assigned_contract_id );
            mail.flag_document ( "Status", "imported", true );
           }
           catch ( Throwable ex )
           {
             Error_support.report ( ex );
             XML_element shared_assignment = mail.xpath_elem ( "/Mail/Data/Assignment" );
             if (mails.size() > 1 && shared_assignment != null) shared_assignment.remove ();
             mail.revert (messages_bus);
             mail.clear_temp (); // Falls einer der Angegebenen Temp
           }                     // Daten Refernenz auf nun geloeschte
                                 // Objekte ist. 
           finally
           {
             progress_bus.increment_progress();
           }
           mail_idx++;
       }
     }

     /**
      * Merges the mail's Contract and Damage XML into the assigned documents and returns the asset
      * ids produced. The contract merge needs an assigned contract, a Contract element in the mail
      * and either an unchanged contract or several mails. first_merge_assets triggers the
      * asset-only assignment only when that condition fails.
      */
     public List<String> merge_xml_by_damage ( Inex_mail_incoming mail, Managed_document assigned_damage,
                                               Managed_document assigned_contract, String assigned_customer_id,
                                               boolean multiple, boolean contract_changed, boolean damage_changed,
                                               boolean first_merge_assets )
     {
            List<String> asset_ids = new ArrayList<String> ();
            XML_element mail_contract = mail.xpath_elem ( "/Mail/Data/Contract" );
            if (assigned_contract != null && mail_contract != null 
                                       && (!contract_changed || multiple))
            {
              String assigned_contract_sparte = Strings.nullToEmpty( assigned_contract.xpath_text("References/Reference[@relation = 'Sparte']/@id") );
              String contract_sparte = Strings.nullToEmpty( mail_contract.xpath_text("References/Reference[@relation = 'Sparte']/@id") );
              
              // The Sparte reference ids must match unless either side has none. Example: mail 'A'
              // against contract 'B' skips the merge, and since the outer condition held, the
              // asset-only branch is skipped too, so no ids come from the contract side; mail ''
              // against contract 'B' merges.
              if ( assigned_contract_sparte.isEmpty() || contract_sparte.isEmpty() || assigned_contract_sparte.equals(contract_sparte) )
              {
                Collection<String> ml_ids = merge_xml ( mail, mail_contract, assigned_contract, assigned_customer_id);
                asset_ids.addAll ( ml_ids );
              }
            }
            else if (first_merge_assets)
            {
              Collection<String> ml_ids = Merge_action.assign_assets ( assigned_contract,
                                                                       mail, assigned_customer_id ).values();
              asset_ids.addAll ( ml_ids );
            }

            XML_element mail_damage = mail.xpath_elem ( "/Mail/Data/Damage" );
            // The damage is merged regardless of the contract result, under the same
            // unchanged-or-multiple rule, and it adds no asset ids.
            if (mail_damage != null && (!damage_changed ||   multiple))
                Merge_action.merge_docs ( mail_damage, assigned_damage );

        return asset_ids;
     }

     /**
      * Merges only into a Contract whose is_vertrag() is true. Assets are assigned first, and the
      * resulting map is handed to merge_docs with the mail's Contract element. Any other document
      * yields the values of an empty map, so no ids.
      */
     public Collection<String> merge_xml ( Inex_mail_incoming mail, XML_element mail_contract,
                                           Managed_document assigned_contract, String assigned_customer_id )
     {
       HashMap<String,String> is_to_id_map = new HashMap<> ();
       if (assigned_contract instanceof Contract && ((Contract)assigned_contract).is_vertrag())
       {
          is_to_id_map = Merge_action.assign_assets ( assigned_contract,
                                                      mail, assigned_customer_id );
          Merge_action.merge_docs ( mail_contract, assigned_contract, is_to_id_map );
       }   

       return is_to_id_map.values();
     }

     /**
      * Resets the mail's Temp selections. Each listed element is matched by local-name(), so any
      * namespace prefix is ignored. Kunde is removed outright, the others are emptied, and names
      * that are not present are skipped.
      */
     public void clear_temp()
     {
        for (String s : new String [] { "selected_customer",
                                        "selected_contract",
                                        "selected_damage",
                                        "selected_broker",
                                        "selected_supplier",
                                        "VSNR", "Schadennummer",
                                        "Kunde",
                                        "create_customer",
                                        "create_contract",
                                        "create_damage" }
                  )
        {
          XML_element t_elem = xpath_elem ( "/Mail/Temp/*[local-name() = '" + s + "']" );
          if (t_elem != null)
             if (s.equals("Kunde"))
               t_elem.remove();
             else
               t_elem.setText ( "" );
        }
     }


     /**
      * Reverts as a single-mail assignment, so an assigned contract marked with lastChange is
      * deleted too.
      */
     public void revert ( Default_message_event_bus messages_bus )
     {
       revert ( true, messages_bus );
     }

     /**
      * Undoes an assignment from the Assignment element in three steps: collect the ids, delete
      * them, then drop the Assignment and strip the references. Damage, contract and customer are
      * deleted only when their node carries lastChange, and the contract also needs is_single;
      * every listed asset is deleted. Example: lastChange on damage and contract with is_single
      * false deletes only the damage and the assets.
      */
     public void revert ( boolean is_single, Default_message_event_bus messages_bus )
     {
       XML_element old_customer_node = xpath_elem ( "/Mail/Data/Assignment/Assigned_customer" );
       XML_element old_contract_node = xpath_elem ( "/Mail/Data/Assignment/Assigned_contract" );
       XML_element old_damage_node = xpath_elem ( "/Mail/Data/Assignment/Assigned_damage" );
       XML_element old_asset_ids_node = xpath_elem ( "/Mail/Data/Assignment/Assigned_assets" );
       boolean delete_damage = false;
       boolean delete_contract = false;


       // The ids are collected before the Assignment element is removed further down, because that
       // element is the only record of them.
       List<String> id_list = new ArrayList<String> ();

       if (old_damage_node != null && !old_damage_node.attr_val("lastChange").isEmpty())
       {
         id_list.add ( old_damage_node.text() );
         delete_damage = true;
       }

       if (is_single && old_contract_node != null && !old_contract_node.attr_val("lastChange").isEmpty())
       {
         id_list.add ( old_contract_node.text() );
         delete_contract = true;
       }

       if (old_asset_ids_node != null)
       {
         for (XML_node child : old_asset_ids_node.child_nodes())
             id_list.add ( child.text() );
       }

       if (old_customer_node != null && !old_customer_node.attr_val("lastChange").isEmpty())
       {
         id_list.add ( old_customer_node.text() );
       }

       // When the contract is deleted but the damage is kept, the damage first loses its Vertrag
       // reference and is stored, so it does not point to the deleted contract. A load or store
       // failure is reported and the revert goes on.
       if (delete_contract && !delete_damage 
                           && old_damage_node != null 
                           && !old_damage_node.text().isEmpty())
       {
         try
         {
           managed_data.Managed_document damage = managed_data.Managed_document.load ( old_damage_node.text() );
           damage.remove_reference ( "Vertrag" );
           damage.setChanged();
           damage.store ( File_line.file_line("revert") );
         }
         catch ( managed_data.Managed_exception ex )
         {
          Error_support.report ( ex );
         }
       }
       
       // Each id is deleted on its own. Ids with no existing document are skipped, and a failure
       // on one is reported without stopping the others. The message bus shows which document is
       // being deleted.
       for (String id : id_list)
       {
         try
         {
           Managed_document mdoc = Managed_document.existingDocument(id);
           if (mdoc != null)
           {
             messages_bus.setDescription ( "Lösche " + mdoc.description() );
             mdoc.remove ( File_line.file_line("revert") );
           }
         }
         catch ( Exception ex )
         {
           Error_support.report ( ex );
         }
       }

       XML_element assignment_element = xpath_elem ( "/Mail/Data/Assignment" );
       if (assignment_element != null) assignment_element.remove();

       // Each archive document referenced with relation Document loses its Kunde and Objekt
       // references and is stored; a failure on one is reported and the loop continues.
       for (XML_node node : xpath("/Mail/References/Reference[@relation='Document']"))
       {
          String doc_id = node.xpath_text ("@id");
          try
          {
            Archive_document doc = (Archive_document) Managed_document.load ( doc_id );
            doc.remove_reference ( "Kunde" );
            doc.remove_reference ( "Objekt" );
            doc.setChanged();
            doc.store ( File_line.file_line("revert") );
          }
          catch ( managed_data.Managed_exception ex )
          {
            Error_support.report ( ex );
          }
       }

       // Finally the mail drops its assignment references and returns to Status waiting.
       remove_reference ( "Kunde" );
       remove_reference ( "Betreuer" );
       remove_reference ( "Vertrag" );
       remove_reference ( "Schaden" );
       flag_document ( "Status", "waiting", true );
     }

     /**
      * Returns the ids that revert(is_single, ...) would delete, by the same lastChange and
      * is_single rules, without loading or changing anything. The order here is damage, contract,
      * customer, then assets.
      */
     public List<String> get_deletable_ids(boolean is_single)
     {
       XML_element old_customer_node = xpath_elem ( "/Mail/Data/Assignment/Assigned_customer" );
       XML_element old_contract_node = xpath_elem ( "/Mail/Data/Assignment/Assigned_contract" );
       XML_element old_damage_node = xpath_elem ( "/Mail/Data/Assignment/Assigned_damage" );
       XML_element old_asset_ids_node = xpath_elem ( "/Mail/Data/Assignment/Assigned_assets" );

       List<String> id_list = new ArrayList<String> ();

       if (old_damage_node != null && !old_damage_node.attr_val("lastChange").isEmpty())
       {
         id_list.add ( old_damage_node.text() );
       }

       if (is_single && old_contract_node != null && !old_contract_node.attr_val("lastChange").isEmpty())
       {
         id_list.add ( old_contract_node.text() );
       }

       if (old_customer_node != null && !old_customer_node.attr_val("lastChange").isEmpty())
       {
         id_list.add ( old_customer_node.text() );
       }
       
       if (old_asset_ids_node != null)
       {
         for (XML_node child : old_asset_ids_node.child_nodes())
             id_list.add ( child.text() );
       }

       return id_list;
     }
}
