/*
 * Assigns waiting incoming broker mails to existing customer, contract, damage and broker records,
 * or creates those records from the mail's data, inside a task shown in a progress dialog.
 * doExecute clears the static lookup tables, and the task then picks one of four paths from the
 * "mode" parameter: revert imported mails, handle one mail of a given "type", create records for
 * all unimported mails, or assign all unimported mails that already match a record. The
 * query_local_* methods fill the static id, VSNR, seal, damage number and customer name tables
 * from the database. get_existing_contract_id, get_existing_damage_id and Customer_obj.equals
 * match mail elements against those tables. Records created during a run are added to the same
 * tables so later mails find them, and mails assigned together as one group are skipped when the
 * loop reaches them; undecidable cases open a selection dialog.
 */
package inex.messaging.transfer;

import fad.app.error.Error_support;
import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;

import ima.controller.Broker;
import ima.controller.Contact_base;
import ima.controller.Inex_mail_incoming;
import ima.controller.Preferences;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import galteza.text.Strings;

import managed_data.File_line;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_stylesheet;

import net.evvemex.ida.gui.action.Managed_abstract_action;
import net.evvemex.ida.gui.action.Show_action;
import net.evvemex.ida.gui.action.Show_as_overlay_action;
import net.evvemex.ima.gui.action.Merge_action;
import net.evvemex.ima.util.Inex_assign_exception;
import net.evvemex.ima.util.Inex_assign_helper;
import net.evvemex.xml.om.types.Archive_document;

import org.xmldb.api.base.ResourceIterator;

import ixrerix.XML_element;
import ixrerix.XmlDocument;

/**
 * Aktion zur Zuordnen von wartenden Maklerposts
 *
 */
public class Assign_inex_mails_action extends Managed_abstract_action
{
    /**
     * Uses the fixed command id "cmd_assign_inex_mails"; the other constructor lets a caller
     * supply its own id for the same behaviour.
     */
    public Assign_inex_mails_action()
    {
        super("cmd_assign_inex_mails");
    }
    
    public Assign_inex_mails_action( String aID )
    {
        super(aID);
    }
    
    /**
     * Orders mail documents by their Transmitted text in descending String order: it compares the
     * second mail's value with the first's, so for the values "B" and "A" the mail with "B" sorts
     * first. The comparison is lexicographic on the raw text; nothing is parsed.
     */
    public static final Comparator<Managed_document> mail_comparator
            = (mail0, mail1) ->
    {
        String transmitted0 = mail0.xpath_text("Transmitted");
        String transmitted1 = mail1.xpath_text("Transmitted");
        return transmitted1.compareTo(transmitted0);
    };
    
    /**
     * Builds one task, shows it in a progress dialog and returns; every lookup, creation and
     * assignment happens inside the task's asyncExecution, which reads mode, type and params from
     * the enclosing method.
     */
    @Override
    protected boolean doExecute() throws Throwable
    {
        // The lookup tables are static and shared by every instance, so they are cleared first;
        // otherwise ids, seals and customers from an earlier run, including records created then,
        // would still be matched in this one.
        reset_maps();
        
        // Missing parameters become empty strings, so an absent mode falls through to the
        // automatic assignment branch and an absent type matches no case in the single-mail
        // switch.
        var mode = Strings.nullToEmpty((String)getParameter("mode"));
        var type = Strings.nullToEmpty((String)getParameter("type"));
        // The dialog name is built from the type, for example type "damage" gives
        // "dialog_apply_data_to_damage"; open_dialog passes it on under the key "dialog".
        var selection_dialog = "dialog_apply_data_to_" + type; // Arten von zuzuordnenen Daten
        
        // A new map is filled from the action parameters, so the keys that open_dialog and
        // open_dialog_unimported_mails put into it do not land in the map getParameters returned;
        // the raw Map cast is what lets that constructor accept it.
        var params = new HashMap<String,Object>((java.util.Map) getParameters());
        
        var task = new Task_base()
        {
            @Override
            protected void asyncExecution()
            {
                // Importierte Maklerposts zurücksetzen
                if (mode.equals("dev_revert"))
                { 
                    // Revert mode puts imported mails back to waiting and detaches their archive
                    // documents; it reads no lookup tables, so the reset above has no effect on
                    // it.
                    setText("Zurücksetzen");
                    revert_imported_mails();
                }
                // Maklerpost zuordnen
                else if (mode.equals("single"))
                {
                    // Declared before the try so the catch and finally blocks can still revert and
                    // clear a mail that was loaded before the failure.
                    Inex_mail_incoming inex_mail = null;
                    
                    try
                    {
                        // The "document" parameter is turned into a path with toString and loaded;
                        // the cast needs the loaded document to be an Inex_mail_incoming, and any
                        // exception from loading or casting ends up in the catch below.
                        inex_mail = (Inex_mail_incoming)Managed_document.load(
                                Assign_inex_mails_action.this.getParameter("document").toString());
                        
                        // Returning here still runs the finally block, so end_progress is called
                        // even when no mail was loaded.
                        if (inex_mail == null)
                        {
                            return;
                        }
                        
                        // "customer" and "contract" share one handler; any other type leaves the
                        // mail untouched apart from the cleanup in finally.
                        switch (type)
                        {
                            case "damage":
                                handle_damage(inex_mail);
                            break;
                            case "customer":
                            case "contract":
                                handle_contract_and_customer(inex_mail);
                            break;
                            case "broker":
                                handle_broker(inex_mail);
                            break;
                        }
                    }
                    catch (Throwable t)
                    {
                        // Every failure from the handlers, including one half-way through creating
                        // assets in handle_damage, is reported first and then revert is called on
                        // the loaded mail.
                        Error_support.report(t);
                        
                        // Rückgängig
                        if (inex_mail != null)
                        {
                            inex_mail.revert(messageSourceHelper());
                        }
                    }
                    finally
                    {
                        // Zwischenspeicher leeren
                        if (inex_mail != null)
                        {
                            // clear_temp runs after success and failure alike, and after revert
                            // when there was a failure.
                            inex_mail.clear_temp();
                        }
                        
                        end_progress();
                    }
                }
                // Datensätze erstellen und Mails zuordnen
                else if (mode.equals("create"))
                {
                    try
                    {
                        // Create mode fills all three kinds of tables before the loop starts,
                        // because create_from_mails matches customers and contracts by them and
                        // appends new customers, contracts and damages to them.
                        setText("Maklerpost zuordnen");
                        setDescription("Einen Moment bitte. Die Daten werden "
                                + "vorbereitet...");
                        query_local_customers();
                        query_local_contracts();
                        query_local_damages();
                        create_from_mails();
                    }
                    catch (Throwable t)
                    {
                        Error_support.report(t);
                    }
                    finally
                    {
                        end_progress();
                    }
                    
                    // The dialog check runs after finally, so it also runs when the run above
                    // failed.
                    int unimported_mails = count_unimported_mails();
                    
                    // The overlay only opens when at least one mail still has a Status other than
                    // "imported"; this path passes "show", the automatic path passes "create".
                    if (unimported_mails > 0)
                    {
                        open_dialog_unimported_mails("show", unimported_mails);
                    }
                }
                // Mails automatisch zuordnen, sofern es möglich ist
                else
                {
                    // Automatic mode loads no customer table, because assign_all_mails only links
                    // to damages and contracts that already exist and takes the customer from
                    // their Kunde reference; it never creates records.
                    try
                    {
                        setText("Maklerpost zuordnen");
                        setDescription("Einen Moment bitte. Die Daten werden "
                                + "vorbereitet...");
                        query_local_contracts();
                        query_local_damages();
                        assign_all_mails();
                    }
                    catch (Throwable t)
                    {
                        Error_support.report(t);
                    }
                    finally
                    {
                        end_progress();
                    }
                    
                    // Counted after the finally block, so it also runs when assign_all_mails
                    // stopped part way.
                    int unimported_mails = count_unimported_mails();
                    
                    if (unimported_mails > 0)
                    {
                        open_dialog_unimported_mails("create", unimported_mails);
                    }
                }
            }
            
            // For each unimported mail, links it to an existing damage when its Damage element
            // matches one, otherwise to an existing contract that has a Kunde reference; mails
            // matching neither only advance the progress and stay waiting. Each group assigned at
            // once is collected so the loop skips its members later.
            private void assign_all_mails() throws Throwable
            {
                var inex_mails_to_assign = Inex_assign_helper
                        .query_unimported_mails();
                
                setText("Mails werden zugeordnet");
                setDescription("Dokumente werden zugeordnet...");
                // The progress range is the number of mails; skipped mails advance it with
                // increment_progress, while assigned groups get progress_source_helper handed to
                // the assign call.
                start_progress(0, inex_mails_to_assign.size());
                
                var imported_inex_mails = new ArrayList<Inex_mail_incoming>();
                
                for (var inex_mail : inex_mails_to_assign)
                {
                    // List.contains compares with the mails' equals and scans the whole list, so a
                    // mail already assigned as part of an earlier mail's group is not assigned a
                    // second time.
                    if (imported_inex_mails.contains(inex_mail))
                    {
                        continue;
                    }
                    
                    var contract_elem = inex_mail.xpath_elem(
                            "/Mail/Data/Contract");
                    var damage_elem = inex_mail.xpath_elem("/Mail/Data/Damage");
                    
                    // Ist im Maklerpost ein Schaden explizit verlinkt?
                    var damage_id = get_existing_damage_id(damage_elem);
                    
                    // A non-null id means the mail's Damage @id is already in the damage table, or
                    // its Nummer maps to exactly one stored damage.
                    if (damage_id != null)
                    {
                        // Dann nimm diesen
                        var damage_doc = Managed_document.load(damage_id);
                        
                        // Kunde und Vertrag holen
                        var customer_id = Strings.nullToEmpty(
                                damage_doc.xpath_text(
                                        "References/Reference[@relation = 'Kunde']/@id"));
                        // Both ids default to empty when the damage has no Kunde or Vertrag
                        // reference, and are passed on as they are.
                        var contract_id = Strings.nullToEmpty(
                                damage_doc.xpath_text(
                                        "References/Reference[@relation = 'Vertrag']/@id"));
                        
                        // Collects the waiting mails that point at the same damage; the whole
                        // list, not just the current mail, is assigned in the one call below.
                        var same_target = Inex_assign_helper
                                .query_tantamount_mails_by_damage(inex_mail, "waiting");
                        
                        try
                        {
                            inex_mail.assign_tantamount_mails_by_damage(
                                    same_target,
                                    damage_doc, customer_id, contract_id,
                                    progress_source_helper(),
                                    messageSourceHelper());
                        }
                        catch (Managed_exception ex)
                        {
                            // Only a Managed_exception is caught here: the current mail is
                            // reverted and cleared, while any other Throwable leaves the loop and
                            // is reported by the caller's catch.
                            Error_support.report(ex);
                            inex_mail.revert(messageSourceHelper());
                            inex_mail.clear_temp();
                        }
                        
                        // The group is added even after a reported failure, so its other mails are
                        // not retried later in this run.
                        imported_inex_mails.addAll(same_target);
                        
                        continue;
                    }
                    
                    // Der Maklerpost geht nur indirekt gegen einen Vertrag,
                    // als Schaden ist aber kein direkter Bezug verlinkt
                    if (damage_elem != null)
                    {
                        // A Damage element without a matching damage record stops automatic
                        // assignment by contract; such a mail is left for create mode or the
                        // dialog.
                        increment_progress();
                        continue;
                    }
                    
                    // Gibt es im Maklerpost passende(n) Vertrag zu Zuordnung?
                    var contract_id = get_existing_contract_id(contract_elem);
                    
                    // Without a matching contract, null or empty, the mail is skipped and stays
                    // waiting.
                    if (Strings.nullToEmpty(contract_id).isEmpty())
                    {
                        increment_progress();
                        continue;
                    }
                    
                    // The path comes from the contract tables; the loaded contract supplies the
                    // customer through its Kunde reference.
                    var contract = Managed_document.load(contract_id);
                    
                    var customer_id = contract.xpath_text(
                            "References/Reference[@relation='Kunde']/@id");
                    
                    // A contract that names no customer cannot be assigned automatically, so the
                    // mail is skipped.
                    if (Strings.nullToEmpty(customer_id).isEmpty())
                    {
                        increment_progress();
                        continue;
                    }
                    
                    // Collects the waiting mails that target the same contract as this one, to be
                    // assigned together.
                    var same_target = Inex_assign_helper
                            .query_tantamount_mails_by_contract(
                                    inex_mail, "waiting", false);
                    
                    // Vertrag nehmen, denn der muss ja einen Kunden kennen
                    try
                    {
                        inex_mail.assign_tantamount_mails_by_contract(same_target,
                                contract, customer_id,
                                progress_source_helper(),
                                messageSourceHelper());
                    }
                    catch (Managed_exception ex)
                    {
                        Error_support.report(ex);
                        inex_mail.revert(messageSourceHelper());
                        inex_mail.clear_temp();
                    }
                    
                    // As in the damage branch, the group is recorded even when the assign call
                    // failed and was reverted.
                    imported_inex_mails.addAll(same_target);
                }
            }
            
            /**
             * Belegt Faktendatenbank mit den zuzuweisenden Maklerposts
             * sowie deren zugehörigen Daten
             * 
             * @throws Throwable 
             */
            private void create_from_mails() throws Throwable
            {
                // Alle unverarbeiteten Mails in der Faktendatenbank
                var all_inex_mails = Inex_assign_helper
                        .query_unimported_mails();
                
                // Each mail is tied to a customer found by id or normalized name data, or to a new
                // one; then related assets, a contract and a damage are created as needed, and the
                // mail group is assigned to them.
                setText("Datensätze werden erstellt und Mails zugeordnet");
                setDescription("Dokumente werden zugeordnet...");
                start_progress(0, all_inex_mails.size());
                
                // Holds every mail assigned so far as part of some group, so later iterations skip
                // them.
                var imported_inex_mails = new ArrayList<Inex_mail_incoming>();
                
                // Jede unverarbeitet Mail einzeln verarbeiten
                for (var inex_mail : all_inex_mails)
                {
                    // Handelt es sich um einen bereits zugewiesenen Maklerpost?
                    if (imported_inex_mails.contains(inex_mail))
                    {
                        continue;
                    }
                    
                    // Prüfen ob Kunde zum Vertrag existiert
                    // Dann diesen nehmen
                    boolean new_contact_element = true;
                    // link_contact_element is never changed in this method and always goes out as
                    // true; new_contact_element turns false once an existing customer is matched
                    // by id or by name.
                    boolean link_contact_element = true;
                    
                    // Picks the first Person or Company whose @id equals a Kunde reference of the
                    // mail's Contract or Damage; for example a Contract with a Kunde reference to
                    // id "k1" selects the Person with @id "k1".
                    var contact_elem = inex_mail.xpath_elem(
                            "(/Mail/Data/*[local-name()=('Person','Company')]"
                                    + "[@id=/Mail/Data/*[local-name() = ('Contract', 'Damage')]"
                                    + "/References/Reference[@relation='Kunde']/@id])[1]");
                    
                    if (contact_elem == null)
                    {
                        // Ansonsten den ersten Kundendatensatz nehmen
                        contact_elem = inex_mail.xpath_elem(
                                "/Mail/Data/*[local-name()=('Person','Company')][1]");
                    }
                    
                    // Handelt es sich nicht um ein Kundenelement
                    if (contact_elem == null)
                    {
                        // A mail with no Person or Company cannot be tied to a customer, so it is
                        // only counted and stays unimported.
                        increment_progress();
                        continue;
                    }
                    
                    String existing_customer = "";
                    var customer_id = contact_elem.xpath_text("@id");
                    
                    // Matching by id comes first; the id may come from the database or from a
                    // customer created earlier in this run.
                    if (search_map_ima_customers_id.contains(customer_id))
                    {
                        existing_customer = customer_id;
                        new_contact_element = false;
                    }
                    else
                    {
                        // Without an id match the element is reduced to normalized data; this
                        // probe has no id of its own and only serves the comparison.
                        Customer_obj customer = new Customer_obj(contact_elem);
                        
                        // An invalid probe, for example a person with neither birth date nor
                        // street, skips name matching and leads to a new customer.
                        if (customer.is_valid())
                        {
                            // Gibt es anhand des Namens einen Treffer?
                            var map_list = search_map_ima_customers_name_to_obj
                                    .get(customer.get_identifier());
                            
                            // Candidates only share the identifier, that is type plus normalized
                            // names; equals additionally needs a matching birth date or street for
                            // persons, or PLZ or street for companies.
                            if (map_list != null)
                            {
                                // Counts every match but keeps only the first; two stored persons
                                // with the same names and the same birth date give hits = 2.
                                Customer_obj matching_customer = null;
                                int hits = 0;

                                for (var c : map_list)
                                {
                                    if (customer.equals(c))
                                    {
                                        hits++;

                                        if (hits == 1)
                                        {
                                            matching_customer = c;
                                        }
                                    }
                                }

                                // Exactly one match is treated as the same customer, so no new
                                // record is created.
                                if (hits == 1) // Ein Treffer => existierender Kunde
                                {
                                    existing_customer = matching_customer.id;
                                    new_contact_element = false;
                                }
                                else if (hits > 1) // Mehrere: erstelle keine Relation
                                {
                                    // Two or more matches are ambiguous: the mail is skipped
                                    // without creating a customer, and it stays unimported.
                                    increment_progress();
                                    continue;
                                }
                            }
                        }
                    }
                    
                    Managed_document customer;
                    
                    try
                    {
                        // An empty existing_customer means no match, so a new customer is created
                        // from the mail's data; otherwise the matched record is loaded.
                        customer = existing_customer.isEmpty()
                                ? Inex_assign_helper.create_customer_from_transfer(
                                        inex_mail)
                                : Managed_document.load(existing_customer);
                    }
                    catch (Throwable t)
                    {
                        // A failure to create or load is reported and the mail skipped; progress
                        // is not incremented on this path.
                        Error_support.report(t);
                        continue;
                    }
                    
                    // A null customer ends the whole create run: the exception leaves the loop, is
                    // reported by the catch in create mode, and later mails stay unprocessed.
                    if (customer == null)
                    {
                        throw new Inex_assign_exception(
                                "Kunde konnte nicht geladen werden");
                    }
                    
                    // This absolute id is what every later reference, parameter and asset creation
                    // for this mail uses.
                    var customer_abs_id = customer.id().absolute_id();
                    
                    // Only new customers are added, so later mails of this run can match them by
                    // id or name; matched ones are already in the tables.
                    if (new_contact_element)
                    {
                        add_new_customer_to_maps(customer);
                    }
                    
                    var contract_elem = inex_mail.xpath_elem("/Mail/Data/Contract");
                    // Null when the mail has no Contract element or no stored contract matches;
                    // the empty string then marks the contract as missing.
                    var contract_id = Strings.nullToEmpty(
                            get_existing_contract_id(contract_elem));
                    
                    // assignment stays null when the mail has no Contract element; "assignment !=
                    // null" later tells the assign calls whether related assets were derived from
                    // it.
                    XmlDocument assignment = null;
                    HashMap<String,String> ids = new HashMap<>();
                    
                    // Wenn es sich um einen Vertrag handelt, als nächstes:
                    if (contract_elem != null)
                    {
                        // Weitere relevante Daten aus Maklerpost holen
                        var parameters = new HashMap<String,Object>();
                        // The stylesheet receives the customer the mail was tied to above.
                        parameters.put("customer_id", customer_abs_id);
                        // Each entry is one identifier followed by the ids of all customers filed
                        // under it, joined with "|", for example "personab|/c/1|/c/2", so the
                        // stylesheet sees the whole customer table including customers created
                        // earlier in this run.
                        var identifier_to_ids = new ArrayList<String>();
                        
                        for (var identifier : 
                                search_map_ima_customers_name_to_obj.keySet())
                        {
                            identifier_to_ids.add(identifier.concat("|")
                                    .concat(search_map_ima_customers_name_to_obj
                                    .get(identifier).stream()
                                    .map(c -> c.id)
                                    .collect(Collectors.joining("|"))));
                        }
                        
                        parameters.put("identifier_to_ids", identifier_to_ids);
                        // The stylesheet output describes the related assets; create_new_asset_ids
                        // derives from it a map whose values are the ids of the new assets.
                        assignment = inex_mail.transform(
                                new Managed_stylesheet(
                                        "evvemex/ima/app/merge/1.1/assign_related_assets.xsl"), 
                                inex_mail.getURIResolver(),
                                inex_mail.getOutputResolver(), parameters);
                        
                        ids = Merge_action.create_new_asset_ids(assignment);
                        
                        // Assets are created first and then their relations added to the customer,
                        // both driven by the same ids map.
                        Merge_action.create_assets(inex_mail, ids, customer_abs_id);
                        Merge_action.add_new_relations_to_customer(
                                customer, customer_abs_id, ids);
                        
                        // New assets whose path contains "Person" or "Company" are loaded and
                        // entered into the customer tables; other assets are ignored by
                        // add_new_customer_to_maps.
                        for (var value : ids.values())
                        {
                            add_new_customer_to_maps(value);
                        }
                    }
                    
                    // True whenever no stored contract matched, including the case of a mail with
                    // no Contract element, which the check after the contract block corrects.
                    var missing_contract = contract_id.isEmpty();
                    Managed_document contract = null;
                    
                    // Wenn kein Vertrag zugeordnet werden konnte,
                    // den Datensatz erstellen
                    if (missing_contract && contract_elem != null)
                    {
                        // Vertrag erstellen
                        contract = Inex_assign_helper.create_contract_from_transfer(
                                inex_mail, customer_abs_id, ids, assignment);

                        // The new id replaces the empty contract_id, so the damage created below
                        // refers to this contract.
                        contract_id = contract.id().absolute_id();
                        // The new contract is entered into the id, seal and both VSNR maps so
                        // later mails of this run find it instead of creating it again. The seal
                        // is stored in the antrag or vertrag seal map by the contract's status.
                        search_map_ima_contracts_id.add(contract_id);

                        // Vertrag in die Maps eintragen
                        var contract_seal = Strings.nullToEmpty(
                                contract.xpath_text("/Contract/Seal"));

                        // Only a non-empty seal is stored; Status "antrag" selects the antrag
                        // table, and every other status goes to the vertrag table.
                        if (!contract_seal.isEmpty())
                        {
                            ("antrag".equals(contract.xpath_text("/Contract/Status"))
                                    ? search_map_ima_contracts_antrag_seal
                                    : search_map_ima_contracts_vertrag_seal).put(
                                    contract_seal, contract.id().absolute_id());
                        }

                        // The VSNR is filed under its exact and its trimmed form, as
                        // query_local_contracts does, so the exact-then-trimmed lookup in
                        // get_existing_contract_id finds the new contract too.
                        var vsnr = Strings.nullToEmpty(
                                contract.xpath_text("/Contract/VSNR"));

                        if (!vsnr.isEmpty())
                        {
                            // VSNR-ID Paar im exakten Format
                            var map_list = search_map_ima_contracts_vsnr_to_ids
                                    .get(vsnr);

                            if (map_list == null)
                            {
                                map_list = new ArrayList<>();
                            }

                            map_list.add(contract_id);

                            search_map_ima_contracts_vsnr_to_ids.put(
                                    vsnr, map_list);

                            // VSNR-ID Paar bereinigt
                            var trimmed_vsnr = trim_vsnr(vsnr);
                            
                            // The trimmed key groups numbers that differ only by separators, for
                            // example "AB-12 34" is filed under "AB1234".
                            map_list = search_map_ima_contracts_trimmed_vsnr_to_ids
                                    .get(trimmed_vsnr);
                            
                            if (map_list == null)
                            {
                                map_list = new ArrayList<>();
                            }
                            
                            map_list.add(contract_id);
                            
                            // Die Maps mit dem bestehenden Status updaten
                            search_map_ima_contracts_trimmed_vsnr_to_ids.put(
                                    trimmed_vsnr, map_list);
                        }
                    }
                    else if (!missing_contract)
                    {
                        // An already existing contract is loaded by the id the lookup returned.
                        contract = Managed_document.load(contract_id);
                    }
                        
                    // Without a contract, whether none was wanted or loading yielded null, both
                    // values are reset so the branches below treat the mail as having no contract:
                    // the damage gets an empty contract id, and without a damage the mail goes to
                    // the customer alone.
                    if (contract == null)
                    {
                        missing_contract = false;
                        contract_id = "";
                    }

                    // Whenever a Damage element is present a new damage record is created here;
                    // create mode does not look up existing damages the way assign_all_mails and
                    // handle_damage do.
                    var damage_elem = inex_mail.xpath_elem("/Mail/Data/Damage");
                    Managed_document damage = null;

                    // Gibt es einen Schaden zu erstellen?
                    if (damage_elem != null)
                    {
                        // Dann verlinke ihn mit dem Vertrag
                        damage = Inex_assign_helper.create_damage_from_transfer(
                                inex_mail, customer_abs_id, 
                                contract_id, ids, assignment);
                        
                        // Schaden in die Maps eintragen
                        var damage_id = damage.id().absolute_id();
                        
                        // The new damage is filed in the id and number tables in the same form
                        // query_local_damages uses.
                        search_map_ima_damages_id.add(damage_id);
                        
                        // Schadennummer mit ID
                        var nr = Strings.nullToEmpty(damage.xpath_text("/Damage/Nummer"));
                        
                        // Only a non-empty Nummer gets a number entry; several damages may share
                        // one number, so each key holds a list.
                        if (!nr.isEmpty())
                        {
                            var map_list = search_map_ima_damages_nr_to_ids.get(nr);

                            if (map_list == null)
                            {
                                map_list = new ArrayList<>();
                            }

                            map_list.add(damage_id);

                            search_map_ima_damages_nr_to_ids.put(nr, map_list);
                        }
                    }
                    
                    // Stays empty in the damage and contract branches until filled by a query; in
                    // the customer-only branch it receives just the current mail.
                    List<Inex_mail_incoming> same_target = new ArrayList<>();
                    
                    // Wenn ein Schaden erstellt wurde, binde den an
                    if (damage != null)
                    {
                        // Weitere Mails zuweisen
                        same_target = Inex_assign_helper
                                .query_tantamount_mails_by_damage(
                                        inex_mail, "waiting");
                        
                        // Soll der Vertrag als Erstes verlinkt werden?
                        boolean contract_first = false;
                        
                        // Nur der Fall, wenn der Vertrag existiert
                        if (!missing_contract && contract != null)
                        {
                            // True when the first mail of an unrestricted contract query is the
                            // same object, compared with ==, as the first mail of the damage
                            // group; only checked when an already existing contract was loaded.
                            contract_first = Inex_assign_helper
                                    .query_tantamount_mails_by_contract(
                                            inex_mail, null, null, true)
                                    .getFirst() == same_target.getFirst();
                        }
                        
                        // Alle neu erstellten ids bereitstellen
                        var new_assets_related_ids = new ArrayList<String>();
                        // Every id from the assets created above is passed on, not only contact
                        // ids.
                        new_assets_related_ids.addAll(ids.values());
                        
                        // Flags passed on: new_contact_element, link_contact_element (always true
                        // here), missing_contract (true only when the contract was created for
                        // this mail), whether an assignment document exists, and contract_first.
                        inex_mail.assign_tantamount_mails_by_damage(
                                same_target, customer, damage, contract,
                                new_assets_related_ids,
                                progress_source_helper(),
                                messageSourceHelper(), new_contact_element,
                                link_contact_element, missing_contract,
                                assignment != null, contract_first);
                    }
                    else if (contract != null)
                    {
                        // With a contract but no damage, the waiting mails for the same contract
                        // form the group.
                        same_target = Inex_assign_helper
                                .query_tantamount_mails_by_contract(
                                        inex_mail, "waiting", false);

                        // Soll der Vertrag als Erstes verlinkt werden? 
                        boolean contract_first = false;
                        
                        // Nur der Fall, wenn der Vertrag war bereits existiert
                        if (!missing_contract)
                        {
                            // Only checked for a contract that existed before this mail; for one
                            // created in this iteration contract_first stays false.
                            contract_first = Inex_assign_helper
                                    .query_tantamount_mails_by_contract(
                                            inex_mail, null, null, true)
                                    .getFirst() == same_target.getFirst();
                        }
                        
                        // Alle neu erstellten ids bereitstellen
                        var new_assets_related_ids = new ArrayList<String>();
                        new_assets_related_ids.addAll(ids.values());

                        inex_mail.assign_tantamount_mails_by_contract(
                                same_target, customer, contract,
                                new_assets_related_ids,
                                progress_source_helper(),
                                messageSourceHelper(), new_contact_element,
                                missing_contract, assignment != null,
                                contract_first);
                    }
                    // NOTE:
                    // idea:
                    // mark contract elem as "create complete contract from pdf"
                    // if contract elem is marked as the later and
                    // mail missing a pdf, notify error
                    else
                    {
                        // With neither damage nor contract the mail is linked to the customer
                        // alone, counted once, and forms a group of its own.
                        Inex_assign_helper.assign_mail_to_customer(
                                inex_mail, customer_abs_id, messageSourceHelper());
                        
                        increment_progress();
                        
                        same_target.add(inex_mail);
                    }

                    // Marks every mail of the group as done, so the loop skips them when it
                    // reaches them.
                    imported_inex_mails.addAll(same_target);
                }
            }
            
            // Accepts a new asset path and only loads paths containing "Person" or "Company", for
            // example "/db/ima/Person/x"; a loading error is thrown to the caller.
            private void add_new_customer_to_maps(
                    String asset_path) throws Managed_exception
            {
                if (asset_path.contains("Person") || asset_path.contains("Company"))
                {
                    add_new_customer_to_maps(Managed_document.load(asset_path));
                }
            }
            
            // Ignores null and non-contact documents; every contact id is appended to the id list,
            // while only a valid customer also gets a name-table entry under its identifier.
            private void add_new_customer_to_maps(Managed_document doc)
            {
                if (doc == null)
                {
                    return;
                }
                
                // Contacts are Contact_base instances; other assets such as contracts pass the
                // path filter only by name and are dropped here.
                if (doc instanceof Contact_base == false)
                {
                    return;
                }
                
                var customer = new Customer_obj(doc);
                
                // The id list is an ArrayList, so an id added twice appears twice; contains still
                // works on it.
                search_map_ima_customers_id.add(customer.id);
                
                if (customer.is_valid())
                {
                    var map_list = search_map_ima_customers_name_to_obj
                            .get(customer.get_identifier());

                    if (map_list == null)
                    {
                        map_list = new ArrayList<>();
                    }

                    map_list.add(customer);

                    search_map_ima_customers_name_to_obj.put(
                            customer.get_identifier(), map_list);
                }
            }
            
            /**
             * Prüfen, ob Schadennummer bereits vergeben ist
             * Wenn ja, direkt zuordnen
             * Wenn nicht, oder kein Schaden zugeordnet war, öffne Dialog
             * 
             * @param inex_mail
             * @throws Throwable 
             */
            private void handle_damage(
                    Inex_mail_incoming inex_mail) throws Throwable
            {
                // Customer and damage tables are loaded, but no contract table, because the
                // contract is reached through the damage's Vertrag reference.
                query_local_customers();
                query_local_damages();
                
                var damage_elem = inex_mail.xpath_elem("/Mail/Data/Damage");
                var existing_damage_id = get_existing_damage_id(damage_elem);
                
                // No matching damage, whether none is linked or its number is ambiguous, leaves
                // the choice to the user in the dialog.
                if (Strings.nullToEmpty(existing_damage_id).isEmpty())
                {
                    open_dialog();
                    return;
                }
                
                var damage_doc = Managed_document.load(existing_damage_id);
                var existing_customer_id = Strings.nullToEmpty(
                        damage_doc.xpath_text(
                                "References/Reference[@relation = 'Kunde']/@id"));
                var existing_contract_id = Strings.nullToEmpty(
                        damage_doc.xpath_text(
                                "References/Reference[@relation = 'Vertrag']/@id"));
                
                // A damage with neither Kunde nor Vertrag reference offers no customer, so the
                // dialog decides.
                if (existing_customer_id.isEmpty() &&
                        existing_contract_id.isEmpty())
                {
                    open_dialog();
                    return;
                }
                else if (existing_customer_id.isEmpty())
                {
                    // With only a Vertrag reference, the customer is taken from that contract's
                    // Kunde reference.
                    var contract = Managed_document.load(existing_contract_id);
                    existing_customer_id = Strings.nullToEmpty(
                        contract.xpath_text(
                                "References/Reference[@relation = 'Kunde']/@id"));
                }
                
                Managed_document customer = null;
                
                // Without a customer, or when it cannot be loaded, the dialog decides instead of
                // assigning.
                if (existing_customer_id.isEmpty())
                {
                    open_dialog();
                    return;
                }
                else
                {
                    customer = Managed_document.load(existing_customer_id);
                    
                    if (customer == null)
                    {
                        open_dialog();
                        return;
                    }
                }
                
                // Stays empty unless assets are created below; it is passed to the assign call in
                // both cases.
                var new_ids = new ArrayList<String>();
                XmlDocument assignment = null;
                
                Managed_document contract = null;
                // True only when the mail has a Contract element and the damage has no Vertrag
                // reference or that contract loads as null; the assignment inside the condition
                // loads the contract as a side effect, and because && short-circuits, a mail
                // without a Contract element leaves contract null.
                var no_contract_id_known = inex_mail.xpath_elem("/Mail/Data/Contract") != null &&
                        (existing_contract_id.isEmpty() || ((contract = Managed_document.load(existing_contract_id)) == null));
                        
                if (no_contract_id_known)
                {
                    // Unlike create_from_mails, no identifier_to_ids table is passed, only the
                    // customer id.
                    var parameters = new HashMap<String,Object>();
                    parameters.put("customer_id", existing_customer_id);
                    assignment = inex_mail.transform(
                            new Managed_stylesheet(
                                    "evvemex/ima/app/merge/1.1/assign_related_assets.xsl"), 
                            inex_mail.getURIResolver(),
                            inex_mail.getOutputResolver(), parameters);

                    // Creates the related assets and links them to the existing customer in the
                    // same order create_from_mails uses.
                    var ids = Merge_action.create_new_asset_ids(assignment);
                    Merge_action.create_assets(inex_mail, ids,
                            existing_customer_id);
                    
                    Merge_action.add_new_relations_to_customer(customer,
                            existing_customer_id, ids);

                    // The contract is built from the mail using the new asset ids and the
                    // assignment document.
                    contract = Inex_assign_helper.create_contract_from_transfer(
                            inex_mail, existing_customer_id, ids, assignment);
                    
                    new_ids.addAll(ids.values());
                    
                    // The damage gets a Vertrag reference to the new contract and is stored, so
                    // damage and contract are linked before the mails are assigned.
                    damage_doc.add_reference("Vertrag",
                            contract.id().absolute_id());
                    
                    damage_doc.setChanged(true);
                    damage_doc.store(File_line.file_line("assign_inex_mail_attachments"));
                }
                
                // All waiting mails pointing at the same damage are assigned together with this
                // one.
                var same_target = Inex_assign_helper
                        .query_tantamount_mails_by_damage(inex_mail, "waiting");
                
                // The progress range is only set for a group of more than one mail; a single mail
                // keeps the task's current progress settings.
                if (same_target.size() > 1)
                {
                    start_progress(0, same_target.size());
                    setText("Weitere Mails werden zugeordnet");
                }
                
                // Alle Mails auf Basis des Schaden zuordnen
                inex_mail.assign_tantamount_mails_by_damage(
                        same_target, customer, damage_doc, contract, new_ids,
                        progress_source_helper(), messageSourceHelper(), false,
                        false, no_contract_id_known,
                        assignment != null, true);
            }
            
            /**
             * Prüfen, ob Vertragsnummer bereits vergeben ist
             * Wenn ja, direkt zuordnen
             * Wenn nicht, oder kein Vertrag zugeordnet war, öffne Dialog
             * 
             * @param inex_mail
             * @throws Throwable 
             */
            private void handle_contract_and_customer(
                    Inex_mail_incoming inex_mail) throws Throwable
            {
                // Both tables are needed: contracts to find the target, customers because the
                // contract lookup may load and compare records.
                query_local_customers();
                query_local_contracts();
                
                var contract_elem = inex_mail.xpath_elem("/Mail/Data/Contract");
                var existing_contract_id = get_existing_contract_id(contract_elem);

                // No unique contract for the mail's id, VSNR or seal, so the user picks in the
                // dialog.
                if (Strings.nullToEmpty(existing_contract_id).isEmpty())
                {
                    open_dialog();
                    return;
                }

                var contract_doc = Managed_document.load(existing_contract_id);
                var existing_customer_id = contract_doc.xpath_text(
                        "References/Reference[@relation='Kunde']/@id");

                // A contract without a Kunde reference cannot take the mail, so the dialog
                // decides.
                if (Strings.nullToEmpty(existing_customer_id).isEmpty())
                {
                    open_dialog();
                    return;
                }
                
                var same_target = Inex_assign_helper
                        .query_tantamount_mails_by_contract(
                                inex_mail, "waiting", false);
                
                // As in handle_damage, the range is only reset when other mails join this one.
                if (same_target.size() > 1)
                {
                    start_progress(0, same_target.size());
                    setText("Weitere Mails werden zugeordnet");
                }
                
                // Assigns the group with the contract's own customer id; nothing is created on
                // this path.
                inex_mail.assign_tantamount_mails_by_contract(same_target,
                        contract_doc, existing_customer_id,
                        progress_source_helper(), messageSourceHelper());
            }
            
            /**
             * Sofern nur ein Makler existiert, ordne diesen zu,
             * ansonsten öffne Dialog
             * 
             * @param inex_mail
             * @throws Throwable 
             */
            private void handle_broker(
                    Inex_mail_incoming inex_mail) throws Throwable
            {
                // The mail is assigned directly only when exactly one broker exists and a current
                // broker is set in the preferences; two brokers open the dialog even with a
                // preference set.
                var broker = Preferences.app_preferences().current_broker();

                if (Broker.count() == 1 && broker.isPresent())
                {
                    Inex_assign_helper.assign_mail_to_broker(inex_mail,
                                    broker.get().id().absolute_id(),
                                    messageSourceHelper());
                }
                else
                {
                    open_dialog();
                }
            }
            
            /**
             * Starten des Dialogs für die Zuordnung der Post
             * 
             * @throws Throwable 
             */
            private void open_dialog() throws Throwable
            {
                // Entries go into the shared params copy, so repeated calls overwrite the same
                // keys instead of adding new ones.
                params.put("config", "evvemex/ima/mail/incoming/inex/1.1/config.xml");
                params.put("dialog", selection_dialog);
                // The dialog is parented to the window of this action, not to the progress dialog.
                params.put("parent", Assign_inex_mails_action.this.parent_app_window());
                    
                // Show_action receives all original action parameters plus these entries; its
                // errors go to the caller, since this method declares Throwable.
                var action = new Show_action();
                action.execute(params);
            }
            
            // the count of mails whose Status is not imported, which the dialog gets
            private int count_unimported_mails()
            {
                // Queries the unimported mails again instead of reusing the loop's list, so the
                // count reflects the state after assignment; only mails whose Status is not
                // "imported" are counted.
                return (int)Inex_assign_helper.query_unimported_mails().stream()
                        .filter(inex_mail -> !inex_mail.get("Status").equals("imported"))
                        .count();
            }
            
            private void open_dialog_unimported_mails(
                    String mode, int amount)
            {
                // "dialog" overwrites any value open_dialog set before; the mode and the count
                // travel as the other two keys.
                params.put("dialog", "dialog_unimported_mails");
                params.put("unimported_mode", mode);
                params.put("unimported_mails", amount);

                var action = new Show_as_overlay_action();

                // Errors are reported rather than thrown, because the caller invokes this after
                // its try blocks.
                try
                {
                    action.execute(params);
                }
                catch (Throwable t)
                {
                    Error_support.report(t);
                }
            }
            
            /**
             * Setze Status und vorgegangene Zuordnungen zurück
             */
            private void revert_imported_mails()
            {
                try
                {
                    // Only mails that were already imported are reverted.
                    var inex_mails = Inex_assign_helper.query_imported_mails();

                    for (var inex_mail : inex_mails)
                    {
                        // The Status is set back to "waiting" before the assignment data is
                        // removed.
                        inex_mail.flag_document("Status", "waiting", true);
                        
                        // Zuweisungsdokument enfernen
                        var assignment = inex_mail.xpath_elem("/Mail/Data/Assignment");
                        
                        // Mails without an Assignment element skip the removal.
                        if (assignment != null)
                        {
                            assignment.remove();
                        }

                        // Referenzen auf Dokumente entfernen
                        var attachments = inex_mail.xpath("/Mail/References/Reference[@relation='Document']");

                        // Each archive document referenced as a Document loses its Kunde and
                        // Objekt references and is stored; the cast requires these references to
                        // point at archive documents.
                        for (var attachment : attachments)
                        {
                            var archive = (Archive_document)Managed_document.load(
                                    attachment.xpath_text("@id"));
                            archive.remove_reference("Kunde");
                            archive.remove_reference("Objekt");
                            archive.setChanged();
                            archive.store(File_line.file_line("revert_imported_mails"));
                        }
                    }
                }
                catch (Managed_exception ex)
                {
                    // A Managed_exception from any mail ends the whole loop; mails after it keep
                    // their imported state.
                    Error_support.report(ex);
                }
            }
            
            // Fills the damage id table and the Nummer table from two separate queries over the
            // Damage collection.
            private void query_local_damages() throws Throwable
            {
                var query1 = "for $r in collection('ima/Damage')/Damage/@id return <r>{$r}</r>";
                var query2 = "for $r in collection('ima/Damage')/Damage/Nummer[.!=''] "
                        + "return $r";
                // Both result sets are fetched before either is read; each iterator is consumed in
                // its own loop.
                var resources_id = Managed_context.getDefaultContext()
                        .getFirstQueryService().queryResourceSet(query1);
                var resources_nr = Managed_context.getDefaultContext()
                        .getFirstQueryService().queryResourceSet(query2);
                var it_id = resources_id.getIterator();
                var it_nr = resources_nr.getIterator();
                
                while (it_id.hasMoreResources())
                {
                    var res = (String)it_id.nextResource().getContent();
                    // Each result looks like <r id="X"/>; the text between the first and the last
                    // double quote is the id, here X.
                    res = res.substring(res.indexOf("\"") + 1, res.lastIndexOf("\""));
                    search_map_ima_damages_id.add(res);
                }
                
                // The second query returns the Nummer elements themselves, so the damage path has
                // to be rebuilt from the resource.
                while (it_nr.hasMoreResources())
                {
                    var res = it_nr.nextResource();
                    var number = (String)res.getContent();
                    // The text between the first ">" and the last "<" is the number, for example
                    // <Nummer>12</Nummer> gives "12".
                    number = number.substring(
                            number.indexOf(">") + 1,
                            number.lastIndexOf("<"));
                    // The Nummer element carries no @id, so the path is built from the collection
                    // path and the resource id.
                    var id = "/db/ima/Damage/" + res.getId();
                    
                    // The query already excludes empty numbers; this check guards against a result
                    // whose text is empty after parsing.
                    if (!number.isEmpty())
                    {
                        // Für die exakte Schadennummer
                        var map_list = search_map_ima_damages_nr_to_ids.get(number);

                        if (map_list == null)
                        {
                            map_list = new ArrayList<>();
                        }

                        map_list.add(id);

                        search_map_ima_damages_nr_to_ids.put(number, map_list);
                    }
                }
            }
            
            /**
             * Führt Suche nach allen Objekten durch und legt deren Daten
             * in den Suchtabellen ab
             * 
             * @throws Throwable 
             */
            private void query_local_contracts() throws Throwable
            {
                // Only contracts with Status "antrag" or "vertrag" are loaded, so contracts with
                // any other status are never matched.
                var query1 = "for $r in collection('ima/Contract')/Contract[Status='antrag' or Status='vertrag']/@id return <r>{$r}</r>";
                var query2 = "for $r in collection('ima/Contract')/Contract[Status='antrag' or Status='vertrag']/VSNR[.!=''] "
                        + "return $r";
                // Seals are kept in one table per status because get_existing_contract_id only
                // compares a mail's seal with contracts of the mail's own status.
                var query3 = "for $r in collection('ima/Contract')/Contract[Status='antrag']/Seal[.!=''] "
                        + "return $r";
                var query4 = "for $r in collection('ima/Contract')/Contract[Status='vertrag']/Seal[.!=''] "
                        + "return $r";
                
                // Four queries run first; each result set is then read by its own loop into its
                // own table, so the order of the loops does not matter.
                var resources_id = Managed_context.getDefaultContext()
                        .getFirstQueryService().queryResourceSet(query1);
                var resources_vsnr = Managed_context.getDefaultContext()
                        .getFirstQueryService().queryResourceSet(query2);
                var resources_antrag = Managed_context.getDefaultContext()
                        .getFirstQueryService().queryResourceSet(query3);
                var resources_vertrag = Managed_context.getDefaultContext()
                        .getFirstQueryService().queryResourceSet(query4);
                
                var it_id = resources_id.getIterator();
                var it_vsnr = resources_vsnr.getIterator();
                var it_antrag = resources_antrag.getIterator();
                var it_vertrag = resources_vertrag.getIterator();
                
                while (it_id.hasMoreResources())
                {
                    var res = (String)it_id.nextResource().getContent();
                    // For <r id="X"/>, splitting on <r id=" gives an empty part and X"/>, and
                    // splitting the second part on "/> leaves X.
                    res = res.split("<r id=\"")[1].split("\"/>")[0];
                    search_map_ima_contracts_id.add(res);
                }
                
                // Antragsnummer als Spezialfälle extra
                while (it_antrag.hasMoreResources())
                {
                    var res = it_antrag.nextResource();
                    var key = (String)res.getContent();
                    // For <Seal>S1</Seal>, the part before </Seal> is <Seal>S1, and the part after
                    // its first ">" is S1.
                    key = key.split("</Seal>")[0].split(">")[1];
                    var id = "/db/ima/Contract/" + res.getId();
                    
                    if (!key.isEmpty())
                    {
                        // put overwrites, so when two antrag contracts share a seal the one read
                        // last wins.
                        search_map_ima_contracts_antrag_seal.put(key, id);
                    }
                }
                
                // Vertragsnummer
                while (it_vertrag.hasMoreResources())
                {
                    var res = it_vertrag.nextResource();
                    var key = (String)res.getContent();
                    key = key.split("</Seal>")[0].split(">")[1];
                    var id = "/db/ima/Contract/" + res.getId();
                    
                    if (!key.isEmpty())
                    {
                        // Same rule as for antrag seals: one contract per seal, the last one read
                        // wins.
                        search_map_ima_contracts_vertrag_seal.put(key, id);
                    }
                }
                
                // VSNR im exakten und bereinigten Format
                while (it_vsnr.hasMoreResources())
                {
                    var res = it_vsnr.nextResource();
                    var key = (String)res.getContent();
                    // Parsed the same way as seals, between the opening tag and </VSNR>.
                    key = key.split("</VSNR>")[0].split(">")[1];
                    var id = "/db/ima/Contract/" + res.getId();
                    
                    if (!key.isEmpty())
                    {
                        // Für die exakte VSNR
                        var map_list = search_map_ima_contracts_vsnr_to_ids
                                .get(key);
                        
                        if (map_list == null)
                        {
                            map_list = new ArrayList<>();
                        }
                        
                        // Unlike seals, each VSNR key keeps every contract filed under it.
                        map_list.add(id);
                        
                        search_map_ima_contracts_vsnr_to_ids.put(key,
                                map_list);
                        
                        // Die VSNR bereinigen
                        var trimmed_vsnr = trim_vsnr(key);
                        
                        // The trimmed key groups numbers that differ only by separators, for
                        // example "12-34" and "12 34" both land under "1234".
                        map_list = search_map_ima_contracts_trimmed_vsnr_to_ids
                                .get(trimmed_vsnr);
                            
                        if (map_list == null)
                        {
                            map_list = new ArrayList<>();
                        }

                        map_list.add(id);
                        
                        search_map_ima_contracts_trimmed_vsnr_to_ids.put(
                                trimmed_vsnr, map_list);
                    }
                }
            }
            
            /**
             * Führt die Suche nach allen relevanten Kundendaten durch
             * und legt sie in entsprechenden Suchtabellen ab
             * 
             * @throws Throwable 
             */
            private void query_local_customers() throws Throwable
            {
                // Only Person and Company records with a non-empty @id and Name are returned, each
                // wrapped as <r id="..."/>.
                var xquery = "for $r in (collection('ima/Person') | collection('ima/Company'))/* where $r/@id != '' and $r/Name != ''"
                        + "return <r>{$r/@id}</r>";
                
                var resources = Managed_context.getDefaultContext()
                            .getFirstQueryService().queryResourceSet(xquery);
                ResourceIterator it = resources.getIterator();
                
                while (it.hasMoreResources())
                {
                    var res = (String)it.nextResource().getContent();
                    
                    // Same quote-based parsing as in query_local_damages.
                    res = res.substring(res.indexOf("\"") + 1, res.lastIndexOf("\""));
                    
                    // Kundendatensätze in der Liste ablegen
                    search_map_ima_customers_id.add(res);
                    
                    // Die relevanten Daten speichern
                    var customer = new Customer_obj(res);
                    
                    // Every id goes into the id list, but only valid customers into the name
                    // table; a person with names but neither birth date nor street can only be
                    // matched by id.
                    if (customer.is_valid())
                    {
                        var map_list = search_map_ima_customers_name_to_obj
                                .get(customer.get_identifier());
                        
                        if (map_list == null)
                        {
                            map_list = new ArrayList<>();
                        }
                        
                        map_list.add(customer);
                        
                        search_map_ima_customers_name_to_obj.put(
                                customer.get_identifier(), map_list);
                    }
                }
            }
            
            /**
             * Prüft, ob für den übergebenen Maklerpost bereits ein
             * Schadendatensatz für die zum Schaden passende Nummer existiert.
             * 
             * Wenn ja, wird dessen ID zurückgegeben, ansonsten null
             * 
             * @param damage_elem
             */
            private String get_existing_damage_id(XML_element damage_elem)
            {
                // A mail without a Damage element has nothing to match.
                if (damage_elem == null)
                {
                    return null;
                }
                
                // Missing @id or Nummer become empty strings, which fail the checks below.
                var id = Strings.nullToEmpty(damage_elem.xpath_text("@id"));
                var damage_nr = Strings.nullToEmpty(
                        damage_elem.xpath_text("Nummer"));
                
                // A Nummer counts only if it contains at least one digit: "SN-7" qualifies,
                // "offen" does not.
                var damage_nr_is_valid = damage_nr.matches(".*\\d+.*");
                
                // Im ersten Schritt nehme alles, was die gleiche ID hat,
                // wenn dieses Objekt in den Maps vorkommt
                if (!id.isEmpty() && search_map_ima_damages_id.contains(id))
                {
                    // A listed @id wins regardless of the number.
                    return id;
                }
                else if (damage_nr_is_valid && 
                        search_map_ima_damages_nr_to_ids.containsKey(damage_nr))
                {
                    // The number must map to exactly one damage; two damages sharing a number give
                    // null.
                    var map_list = search_map_ima_damages_nr_to_ids
                            .get(damage_nr);
                    
                    if (map_list != null)
                    {
                        // Schaden wird nur zurückgegeben,
                        // wenn genau ein Eintrag vorhanden ist
                        if (map_list.size() == 1)
                        {
                            return map_list.get(0);
                        }
                    }
                }
                
                return null;
            }
            
            /**
             * Prüft, ob für den übergebenen Maklerpost bereits ein
             * Vertragsdatensatz für die zum Vertrag passende(n) VSNR
             * oder Vertragsnummer existiert.
             * 
             * Wenn ja, wird dessen ID zurückgegeben, ansonsten null
             * 
             * Vertragsnummer werden immer nur als einzelne Funktion
             * des Status verstanden. Dadurch grenzt sich Antrag und Vertrag
             * von einander ab.
             * VSNR überschneiden sich aber, sodass dort können mehrere
             * Vergebende auftreten. Sie gehören aber dann zur gleichen Sparte.
             * 
             * Lösung dann: mehrere potenzielle Kandidaten ergeben sich
             * aus dem Status, der Sparte und dem Anbieter, sowie die ähnlichen
             * Reference genutzt. In einem konkreten Fall wäre es ja illogisch
             * wenn zwei Kandidaten aus dem gleichen Pool vorhandenen wären.
             * 
             * Es wird daher genau der eine Kandidat zurückgegeben, wenn
             * er existiert.
             * 
             * @param contract_elem
             * @throws Throwable 
             */
            private String get_existing_contract_id(
                    XML_element contract_elem) throws Throwable
            {
                // A mail without a Contract element has nothing to match.
                if (contract_elem == null)
                {
                    return null;
                }
                
                var status = Strings.nullToEmpty(
                        contract_elem.xpath_text("Status"));
                var id = Strings.nullToEmpty(contract_elem.xpath_text("@id"));
                var vsnr = Strings.nullToEmpty(contract_elem.xpath_text("VSNR"));
                // Missing fields become empty strings, which never match the non-empty table keys.
                var seal = Strings.nullToEmpty(contract_elem.xpath_text("Seal"));
                
                // Without a direct Seal child the first Seals/Seal is used instead.
                if (seal.isEmpty())
                {
                    seal = Strings.nullToEmpty(contract_elem.xpath_text("Seals/Seal"));
                }
                
                // A VSNR without any digit skips both VSNR branches and only the seal branches
                // remain.
                var vsnr_is_valid = vsnr.matches(".*\\d+.*");
                
                // Im ersten Schritt nehme alles, was die gleiche ID hat,
                // wenn dieses Objekt in den Maps vorkommt
                // Da die ID und der Status die Logik des Status entkräften,
                // nicht vergleichen, dass die ID passend sein muss
                if (!id.isEmpty() && search_map_ima_contracts_id.contains(id))
                {
                    return id;
                } // Jetzt alle mit gleicher VSNR suchen
                else if (vsnr_is_valid &&
                        search_map_ima_contracts_vsnr_to_ids.containsKey(vsnr))
                {
                    // A unique exact match is returned only when its status equals the mail's;
                    // otherwise the candidates under the trimmed VSNR go to handle_multiple_vsnr,
                    // and that list exists here because every exact key is also filed under its
                    // trimmed form.
                    var map_list = search_map_ima_contracts_vsnr_to_ids
                            .get(vsnr);
                    
                    // Vertrag wird nur zurückgegeben,
                    // wenn genau ein Eintrag vorhanden ist
                    if (map_list.size() == 1)
                    {
                        // Der Status muss passen
                        var contract = Managed_document.load(map_list.get(0));
                        
                        if (contract != null)
                        {
                            // The stored status is compared as text with the mail's status, so a
                            // mail without a Status never takes this early return.
                            if (contract.get("Status", true).toString().equals(status))
                            {
                                return map_list.get(0);
                            }
                        }
                    }
                    
                    // Returning here means the seal branches are never tried once an exact VSNR
                    // key exists.
                    return handle_multiple_vsnr(
                            search_map_ima_contracts_trimmed_vsnr_to_ids
                                    .get(trim_vsnr(vsnr)),
                            contract_elem, status);
                } // Jetzt alle mit gleicher bereinigten VSNR suchen (wenn die VSNR für's Matching gültig ist)
                else if ((vsnr_is_valid && search_map_ima_contracts_trimmed_vsnr_to_ids
                                .containsKey(trim_vsnr(vsnr))))
                {
                    {
                        // Reached when only the trimmed form is known, for example mail "12-34"
                        // and stored "12 34".
                        return handle_multiple_vsnr(
                                search_map_ima_contracts_trimmed_vsnr_to_ids
                                        .get(trim_vsnr(vsnr)),
                                contract_elem, status);
                    }
                }
                else if (status.equals("vertrag") && !seal.isEmpty() &&
                        search_map_ima_contracts_vertrag_seal.containsKey(seal))
                {
                    // Seals only match within the same status; a mail with another or empty status
                    // never matches by seal.
                    return search_map_ima_contracts_vertrag_seal.get(seal);
                }
                else if (status.equals("antrag") && !seal.isEmpty() &&
                        search_map_ima_contracts_antrag_seal.containsKey(seal))
                {
                    return search_map_ima_contracts_antrag_seal.get(seal);
                }
                
                return null;
            }
            
            // Narrows contracts sharing a VSNR to one by status, Anbieter and Sparte, and returns
            // its absolute id or null when no single candidate qualifies.
            private String handle_multiple_vsnr(List<String> vsnr_list,
                    XML_element contract_elem, String contract_element_status) throws Throwable
            {
                // Ohne Anbieter nicht möglich
                var anbieter_id = Strings.nullToEmpty(
                        contract_elem.xpath_text(
                                "References/Reference[@relation='Anbieter']/@id"));
                
                // Without the mail's Anbieter reference no candidate is chosen.
                if (anbieter_id.isEmpty())
                {
                    return null;
                }
                
                // Sparte des Objekts (optional)
                var obj_sparte_id = Strings.nullToEmpty(
                        contract_elem.xpath_text(
                                "References/Reference[@relation='Sparte']/@id"));
                
                // Alle potenziell passenen Verträge mit den gleichen
                // Referenzen wie der der Datei ermitteln
                var map_contracts = new ArrayList<Managed_document>();
                
                // Paths that load as null are skipped.
                for (var path : vsnr_list)
                {
                    var contract = Managed_document.load(path);
                    
                    if (contract == null)
                    {
                        continue;
                    }
                    
                    // Status der Vertragselemente muss passen
                    var doc_status = contract.get("Status", true)
                            .toString();
                    
                    // Candidates with a status other than the mail's are dropped.
                    if (!doc_status.equals(contract_element_status))
                    {
                        continue;
                    }
                    
                    map_contracts.add(contract);
                }
                
                if (map_contracts.isEmpty())
                {
                    return null;
                }
                
                // Wenn nur ein Treffer, dann direkt zuordnen
                if (map_contracts.size() == 1)
                {
                    // A single remaining candidate needs the same Anbieter and the same Sparte,
                    // unless the mail names no Sparte at all.
                    var doc_anbieter = Strings.nullToEmpty(
                            map_contracts.getFirst().xpath_text(
                                    "/*/References/Reference[@relation='Anbieter']/@id"));
                    var doc_sparte = Strings.nullToEmpty(
                                map_contracts.getFirst().xpath_text(
                                        "/*/References/Reference[@relation='Sparte']/@id"));
                    
                    // Nur ein Datensatz
                    // Anbieter muss exakt passen
                    // Sparte muss exakt passen, oder das Objekt muss keine Sparte
                    // referenzieren
                    if (doc_anbieter.equals(anbieter_id) && 
                            (doc_sparte.equals(obj_sparte_id) 
                                    || obj_sparte_id.isEmpty()))
                    {
                        // Returned as the candidate's absolute id, the same form the tables store.
                        return map_contracts.getFirst().id().absolute_id();
                    }
                    else
                    {
                        // A single candidate with a different Anbieter or Sparte is rejected
                        // rather than tested further.
                        return null;
                    }
                }
                // Es gibt mehrere Kandidaten auf Basis Anbieter und VSNR
                
                // Innerhalb einer Datei sind mehrere Verträge referenziert
                // Es ist notwendig, dass verschiedene Sparten vorliegen
                // So kann der Fall von VSNR-Überschneidungen vermieden werden
                var different_corresponding_sparten = (int)map_contracts.stream()
                        .map(contract -> contract.references("Sparte"))
                        .distinct()
                        .count();

                // Earlier, the distinct references("Sparte") values were counted; they equal the
                // candidate count only when no two candidates share one. With Sparten A, B and A
                // the count is 2 against 3 candidates, so only the GDV test below can choose.
                for (var contract : map_contracts)
                {
                    var doc_anbieter = Strings.nullToEmpty(contract.xpath_text(
                                "/*/References/Reference[@relation='Anbieter']/@id"));
                    var doc_sparte = Strings.nullToEmpty(contract.xpath_text(
                                "/*/References/Reference[@relation='Sparte']/@id"));
                
                    // Anbieter-ID und Sparte-ID müssen gültige Werte sein
                    if (doc_anbieter.isEmpty() || doc_sparte.isEmpty())
                    {
                        // Candidates missing an Anbieter or Sparte reference are skipped by both
                        // tests.
                        continue;
                    }

                    // Sind alle Sparten verschiedenartig und passen Anbieter
                    // und Sparte?
                    if (different_corresponding_sparten == map_contracts.size()
                            && doc_anbieter.equals(anbieter_id)
                                && doc_sparte.equals(obj_sparte_id))
                    {
                        // The first candidate in list order that passes wins; later ones are not
                        // looked at.
                        return contract.id().absolute_id();
                    }
                    // Sparten sich nicht doppeln, wird hier dann auch geprüft
                    // ob es sich um kompatible Sparten handelt
                    else if (!obj_sparte_id.isEmpty())
                    {
                        // This test loads the mail's Sparte and the candidate's Sparte and
                        // compares their GDV values; the Anbieter is not compared in this branch.
                        var doc_sparte_obj = Managed_document.load(obj_sparte_id);
                        var ref_sparte_obj = Managed_document.load(doc_sparte);
                        
                        // A Sparte that cannot be loaded counts as an empty GDV, which makes the
                        // prefix test fail.
                        var sparte_obj_gdv = doc_sparte_obj == null ? ""
                                : Strings.nullToEmpty(doc_sparte_obj.xpath_text("/*/GDV"));
                        var ref_sparte_gdv = ref_sparte_obj == null ? ""
                                : Strings.nullToEmpty(ref_sparte_obj.xpath_text("/*/GDV"));
                        
                        // Both values must be non-empty, and the mail's GDV must start with the
                        // candidate's: "ABC" against "AB" matches, "AB" against "ABC" does not.
                        if (!sparte_obj_gdv.isEmpty() && !ref_sparte_gdv.isEmpty())
                        if (sparte_obj_gdv.startsWith(ref_sparte_gdv))
                        {
                            return contract.id().absolute_id();
                        }
                    }
                }
                
                // Kein eindeutiger Kandidat gefunden
                return null;
            }
            
            // Removes hyphens, slashes, underscores, spaces and dots, for example "AB-12/3_4 5.6"
            // gives "AB123456"; letters and their case are kept.
            private String trim_vsnr(String vsnr)
            {
                return vsnr.replaceAll("[\\-\\/_ \\.]", "");
            }
        };
        
        // The single task is wrapped in a progress dialog parented to this action's window.
        var dialog = new Progress_dialog(parent_app_window(), new Task[] { task });
        dialog.show();
        
        // true is returned once the dialog is shown, whatever the task's outcome; errors inside
        // the task are reported through Error_support, not through this value.
        return true;
    }
    
    /**
     * Clears all nine lookup tables; doExecute calls it before each run, and being public static
     * it empties the tables for every instance.
     */
    public static void reset_maps()
    {
        search_map_ima_customers_id.clear();
        search_map_ima_customers_name_to_obj.clear();
        search_map_ima_contracts_id.clear();
        search_map_ima_contracts_vsnr_to_ids.clear();
        search_map_ima_contracts_trimmed_vsnr_to_ids.clear();
        search_map_ima_contracts_antrag_seal.clear();
        search_map_ima_contracts_vertrag_seal.clear();
        search_map_ima_damages_id.clear();
        search_map_ima_damages_nr_to_ids.clear();
    }
    
    /**
     * Absolute ids of known Person and Company records; a list, so contains scans it and an id can
     * appear more than once.
     */
    public static final ArrayList<String>
            search_map_ima_customers_id = new ArrayList<>();
    /**
     * Valid customers grouped under get_identifier; one key can hold several people sharing type
     * and names.
     */
    public static final HashMap<String,List<Customer_obj>>
            search_map_ima_customers_name_to_obj =
                    new HashMap<>();
    /**
     * Ids of contracts with Status antrag or vertrag, plus contracts created in the current run.
     */
    public static final ArrayList<String>
            search_map_ima_contracts_id = new ArrayList<>();
    /**
     * Seal to contract id for antrag contracts; one id per seal.
     */
    public static final HashMap<String,String>
            search_map_ima_contracts_antrag_seal =
                    new HashMap<>();
    /**
     * Seal to contract id for every other status loaded or created, one id per seal.
     */
    public static final HashMap<String,String>
            search_map_ima_contracts_vertrag_seal =
                    new HashMap<>();
    /**
     * Exact VSNR to every contract id carrying it.
     */
    public static final HashMap<String,List<String>>
            search_map_ima_contracts_vsnr_to_ids = new HashMap<>();
    /**
     * VSNR with separators removed by trim_vsnr, to every contract id carrying it.
     */
    public static final HashMap<String,List<String>>
            search_map_ima_contracts_trimmed_vsnr_to_ids = new HashMap<>();
    /**
     * Ids of all damages loaded or created in this run.
     */
    public static final ArrayList<String>
            search_map_ima_damages_id = new ArrayList<>();
    /**
     * Damage Nummer to every damage id with that number.
     */
    public static final HashMap<String,List<String>>
            search_map_ima_damages_nr_to_ids = new HashMap<>();
    
    /**
     * Holds a normalized copy of a customer's name, type, birth date, PLZ and street for matching;
     * built from a stored record, which sets the id, or from a mail element, which leaves it
     * unset.
     */
    public static class Customer_obj
    {
        /**
         * Only set by init(Managed_document); a Customer_obj built from a mail element keeps null
         * here.
         */
        String id;
        String type;
        String first_name;
        String last_name;
        String date;
        String plz;
        String street; // 5 Buchstaben des Straßennamens
        
        /**
         * A loading error is reported, and when loading fails or yields null the fields stay
         * unset.
         */
        public Customer_obj(String path)
        {
            try
            {
                var doc = Managed_document.load(path);
                
                if (doc != null)
                {
                    init(doc);
                }
            }
            catch (Managed_exception t)
            {
                Error_support.report(t);
            }
        }
        
        public Customer_obj(Managed_document doc)
        {
            init(doc);
        }
        
        /**
         * Used for the probe built from a mail's Person or Company element.
         */
        public Customer_obj(XML_element doc)
        {
            init(doc);
        }
        
        public void init(Managed_document doc)
        {
            // The type comes from the lowercased entity name, so a Person entity gives "person",
            // the value is_valid and equals test for.
            id = doc.id().absolute_id();
            type = doc.entityName().toLowerCase();
            // Companies get an empty first name; names lose digits, whitespace, dots, hyphens,
            // underscores and parentheses and are lowercased, so "Ab-Cd (2)" becomes "abcd".
            first_name = type.equals("company") ? "" : 
                    Strings.nullToEmpty(doc.xpath_text("/*/Vorname"))
                            .replaceAll("[\\d\\s\\.\\-_\\(\\)]", "").toLowerCase();
            last_name = Strings.nullToEmpty(doc.xpath_text("/*/Name"))
                    .replaceAll("[\\d\\s\\.\\-_\\(\\)]", "").toLowerCase();
            // Birth date and PLZ are kept as raw text and compared exactly.
            date = Strings.nullToEmpty(doc.xpath_text("/*/Geboren"));
            plz = Strings.nullToEmpty(doc.xpath_text("/*/PLZ"));
            street = Strings.nullToEmpty(doc.xpath_text("/*/Strasse"))
                    .replaceAll("[\\d\\s\\.\\-_\\(\\)]", "").toLowerCase();
            // After the same cleanup the street is cut to its first five characters: "Ring-Str.
            // 12" becomes "ringstr" and then "rings"; shorter values stay whole.
            street = street.substring(0, Math.min(street.length(), 5));
        }
        
        public void init(XML_element elem)
        {
            // From a mail element the type depends on Anrede: exactly "Firma" gives "company",
            // anything else, including a missing Anrede, gives "person".
            type = Strings.nullToEmpty(elem.xpath_text("Anrede"))
                    .equals("Firma") ? "company" : "person";
            first_name = type.equals("company") ? "" : 
                    Strings.nullToEmpty(elem.xpath_text("Vorname"))
                            .replaceAll("[\\d\\s\\.\\-_\\(\\)]", "").toLowerCase();
            last_name = Strings.nullToEmpty(elem.xpath_text("Name"))
                    .replaceAll("[\\d\\s\\.\\-_\\(\\)]", "").toLowerCase();
            date = Strings.nullToEmpty(elem.xpath_text("Geboren"));
            plz = Strings.nullToEmpty(elem.xpath_text("PLZ"));
            street = Strings.nullToEmpty(elem.xpath_text("Strasse"))
                    .replaceAll("[\\d\\s\\.\\-_\\(\\)]", "").toLowerCase();
            street = street.substring(0, Math.min(street.length(), 5));
        }
        
        /**
         * Decides whether a customer has enough data to be filed and searched by name; a missing
         * piece means only id matching remains.
         */
        public boolean is_valid()
        {
            // Privatperson benötigt Vor- und Nachname, und noch eines von Einigem
            if (type.equals("person") && (
                !first_name.isEmpty() &&
                !last_name.isEmpty() &&
                (!date.isEmpty() || !street.isEmpty())))
            {
                // A person needs first and last name plus a birth date or a street.
                return true;
            }
            // Firma benötigt den Nachnamen und noch eines von Weniger
            else if (type.equals("company") && (
                    !last_name.isEmpty() && (!plz.isEmpty() || !street.isEmpty())))
            {
                // A company needs a name plus a PLZ or a street.
                return true;
            }
            
            // Any other type, for example an entity name that is neither person nor company, is
            // never valid.
            return false;
        }
        
        public String get_id()
        {
            return id;
        }
        
        /**
         * Concatenates type, first name and last name, for example "person" + "ab" + "cd" gives
         * "personabcd"; companies get "company" plus their name, since their first name is empty.
         */
        public String get_identifier()
        {
            return type.concat(first_name).concat(last_name);
        }
        
        /**
         * Prüft die Übereinstimmung der lokalen Daten mit den übergebenen
         * 
         * @param value
         * @return 
         */
        public boolean equals(Customer_obj value)
        {
            // Takes a Customer_obj parameter, so it is an overload; collection methods such as
            // contains do not call it, only the explicit loop in create_from_mails does. Different
            // types never match.
            if (!type.equals(value.type))
            {
                return false;
            }
            
            // Privatperson
            if (type.equals("person"))
            {
                // Vor- und Nachname
                if ((first_name.isEmpty() || value.first_name.isEmpty()) ||
                        (last_name.isEmpty() || value.last_name.isEmpty()))
                {
                    // Persons match only when both first and last names are present on both sides.
                    return false;
                }
                else if (first_name.equals(value.first_name) &&
                        last_name.equals(value.last_name))
                {
                    // Geburtsdatum
                    if (!date.isEmpty() &&
                            date.equals(value.date))
                    {
                        // After equal names, a shared non-empty birth date decides first, then a
                        // shared non-empty street; equal names with different dates and streets
                        // give false.
                        return true;
                    }
                    // Straße
                    else if (!street.isEmpty() &&
                            street.equals(value.street))
                    {
                        return true;
                    }
                }
            }
            // Unternehmen
            else if (type.equals("company"))
            {
                // Firmen müssen den gleichen Name und eines von Folgendem besitzen
                if (last_name.isEmpty() || !last_name.equals(value.last_name))
                {
                    // Companies need the same non-empty name, then a shared non-empty PLZ or
                    // street.
                    return false;
                }
                // Postleitzahl
                else if (!plz.isEmpty() &&
                        plz.equals(value.plz))
                {
                    return true;
                }
                // Straße
                else if (!street.isEmpty() &&
                        street.equals(value.street))
                {
                    return true;
                }
            }
            
            // Also reached when the names match but neither second criterion does, and for types
            // other than person and company.
            return false;
        }
    }
}
