/*
 * Static helpers that find incoming INEX transfer mails in the managed store and assign them to a
 * broker, a customer, a contract or a damage, creating any missing customer, contract or damage
 * record from the mail's own XML data. The query methods build predicate groups for a fetch
 * request and return mails sorted by Assign_inex_mails_action.mail_comparator. The tantamount
 * queries find other mails that share damage or contract identifiers with a given mail, and their
 * result always includes that mail. The assign_mail_to_* entry points resolve or create the
 * customer first, then the contract, running an asset-mapping XSLT when a new contract is built
 * from mail data, then the damage. They finally hand the grouped mails and the new asset ids to
 * the mail's own tantamount-assignment methods. The create_*_from_transfer methods copy a Data
 * element from the mail, give it a fresh id, rewrite customer, contract and asset references to
 * the chosen ids, and store the result.
 */
package net.evvemex.ima.util;

import fad.app.error.Error_support;
import fad.swingXt.binding.data.CompoundPredicate;
import fad.swingXt.binding.data.Predicate;
import fad.swingXt.binding.data.SortDescriptor;
import fad.swingXt.event.Default_message_event_bus;
import fad.swingXt.event.Default_progress_event_bus;

import ima.controller.Contact_base;
import ima.controller.Contract;
import ima.controller.Damage;
import ima.controller.Inex_mail_incoming;
import ima.controller.Insurance_type;
import ima.controller.Person;
import ima.controller.Preferences;

import inex.messaging.transfer.Assign_inex_mails_action;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import galteza.text.Strings;

import managed_data.File_line;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_fetch_request;
import managed_data.Managed_stylesheet;

import net.evvemex.ima.gui.action.Merge_action;
import net.evvemex.xml.om.types.Archive_document;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.XmlDocument;

/**
 * The class holds only static methods and keeps no instance state. The raw lists returned by
 * execute() and xpath() are cast element by element, which is why raw-type and unchecked warnings
 * are suppressed.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class Inex_assign_helper {

    // Store configuration path for incoming INEX mails, used by query_mails_impl.
    // query_tantamount_mails_impl repeats the same path as a literal, so changing this field alone
    // leaves that query on the old path.
    public static String incoming_inex_config = "evvemex/ima/mail/incoming/inex/1.1/config.xml";

    // Builds an XPath string literal by wrapping the value in single quotes and doubling any
    // embedded single quote, as XPath 2.0 literals require. For example, O'Brien becomes
    // 'O''Brien'. A null value is first passed through Strings.nullToEmpty.
    private static String xpath_literal(String value) {
        return "'" + Strings.nullToEmpty(value).replace("'", "''") + "'";
    }

    // Rewrites asset ids inside mdoc in two passes. First, each old-to-new pair in asset_mapping
    // replaces the text of every element and attribute whose value equals the old id. Then each
    // assignment in assets_doc whose filler differs from its base has its filler value replaced by
    // the base value. Because the mapping pass runs first, a filler id produced by that pass is
    // still caught by the second pass.
    private static void replace_asset_ids(Managed_document mdoc, HashMap<String, String> asset_mapping, XML_element assets_doc) {
        for (Map.Entry<String, String> entry : asset_mapping.entrySet()) {
            String key = xpath_literal(entry.getKey());
            // The union matches elements by their whole string value and attributes by their
            // value, so a reference stored either as element text or as an @id attribute is
            // rewritten.
            mdoc.xpath("//*[. = " + key + "]|//@*[. = " + key + "]").forEach(n -> n.setText(entry.getValue()));
        }

        // assets_doc is null when no XSLT run took place, and in that case only the plain mapping
        // is applied.
        if (assets_doc != null) {
            for (XML_node assignment : assets_doc.xpath("assignment_mapping/assignment")) {
                String base = assignment.xpath_text("base");
                String filler = assignment.xpath_text("filler");
                // Identical base and filler values would be a no-op rewrite, so they are skipped.
                if (!base.equals(filler)) {
                    String filler_literal = xpath_literal(filler);
                    mdoc.xpath("//*[. = " + filler_literal + "]|//@*[. = " + filler_literal + "]").forEach(n -> n.setText(base));
                }
            }
        }
    }

    // Fetches transfer mails that are not yet imported and have an empty Archiv value. The Aktion
    // = Transfer condition is added by query_mails_impl.
    public static List<Inex_mail_incoming> query_unimported_mails() {
        CompoundPredicate compound_predicate = new CompoundPredicate("and");
        compound_predicate.add(new Predicate("Status", "ne", "imported"));
        compound_predicate.add(new Predicate("Archiv", "eq", ""));
        return query_mails_impl(compound_predicate);
    }

    // Fetches transfer mails already flagged as imported, whatever their archive value.
    public static List<Inex_mail_incoming> query_imported_mails() {
        CompoundPredicate compound_predicate = new CompoundPredicate("and");
        compound_predicate.add(new Predicate("Status", "eq", "imported"));
        return query_mails_impl(compound_predicate);
    }

    // The passed predicate group is changed in place: the Aktion = Transfer predicate is appended
    // to it, so a reused group keeps that extra condition. The store sorts by Empfangen, but the
    // list is then re-sorted with mail_comparator, and that comparator decides the final order.
    public static List<Inex_mail_incoming> query_mails_impl(CompoundPredicate additional_predicate) {
        Managed_fetch_request mdoc_fetch_request = new Managed_fetch_request.ManagedDocumentFetchRequest<>(Inex_assign_helper.incoming_inex_config);

        additional_predicate.add(new Predicate("Aktion", "eq", "Transfer"));
        mdoc_fetch_request.add(additional_predicate);

        // sort the fetch request by the mail reception date
        mdoc_fetch_request.setSortDescriptor(
            new SortDescriptor(
                1, new String[]{"Empfangen"}
            )
        );

        List items;
        try {
            // On a Managed_exception during execution or the cast loop, the error is reported and
            // an empty mutable list is returned instead of propagating the exception.
            items = mdoc_fetch_request.execute();

            // copy the result set to sort it
            List<Inex_mail_incoming> mails = new ArrayList<>();
            for (Object item : items) {
                Managed_document source = (Managed_document) item;
                // Each fetched document must be an Inex_mail_incoming, otherwise the cast throws a
                // ClassCastException, which the catch block does not handle.
                mails.add((Inex_mail_incoming) source);
            }

            // sort the mails
            mails.sort(Assign_inex_mails_action.mail_comparator);

            return mails;
        }
        catch (Managed_exception e) {
            Error_support.report(e);
        }

        return new ArrayList<>();
    }

    // Overload that passes an empty archive value, which query_tantamount_mails_impl turns into an
    // Archiv = "" filter.
    public static List<Inex_mail_incoming> query_tantamount_mails_by_damage(Inex_mail_incoming mail, String status) throws Managed_exception {
        return query_tantamount_mails_by_damage(mail, status, "");
    }

    // Collects the mail's damage id and damage number as alternative matches, so any mail sharing
    // either one qualifies. A damage number of "unbekannt" has no digit and short-circuits to the
    // mail alone, while "S-123" is used as a key.
    public static List<Inex_mail_incoming> query_tantamount_mails_by_damage(Inex_mail_incoming mail, String status, String archive) throws Managed_exception {
        String damage_id = mail.xpath_text("/Mail/Data/Damage/@id");
        String damage_nr = mail.xpath_text("/Mail/Data/Damage/Nummer");

        // if damage_nr does not contain any digits, it is not identifying and should be ignored
        if (damage_nr != null) {
            // An empty number does not trigger the early return. It is simply left out of the
            // parameters below.
            if (!damage_nr.isEmpty() && !damage_nr.matches(".*\\d+.*")) {
                return List.of(mail);
            }
        }

        // These keys go into the OR group, so either the same damage id or the same damage number
        // matches. If both are missing, the impl returns only the mail itself.
        HashMap<String, String> param1 = new HashMap<>();
        if (damage_id != null) {
            if (!damage_id.isEmpty()) {
                param1.put("damage_id", damage_id);
            }
        }
        if (damage_nr != null) {
            if (!damage_nr.isEmpty()) {
                param1.put("damage_nr", damage_nr);
            }
        }
        // Damage queries have no AND-restricting parameters, and the impl only reads params2 for
        // the contract type anyway.
        HashMap<String, String> param2 = new HashMap<>();

        return query_tantamount_mails_impl(mail, param1, param2, status, archive, "damage", false);
    }

    // Overload with an empty archive value, which filters on Archiv = "".
    public static List<Inex_mail_incoming> query_tantamount_mails_by_contract(Inex_mail_incoming mail, String status, boolean only_undamaged) throws Managed_exception {
        return query_tantamount_mails_by_contract(mail, status, "", only_undamaged);
    }

    // Matches on contract id, VSNR or first seal as OR alternatives, and additionally requires the
    // same Sparte class id when one is present. A VSNR without any digit returns only the mail, as
    // for damage numbers.
    public static List<Inex_mail_incoming> query_tantamount_mails_by_contract(Inex_mail_incoming mail, String status, String archive, boolean only_undamaged) throws Managed_exception {
        String vsnr = mail.xpath_text("/Mail/Data/Contract/VSNR");

        // if vsnr does not contain any digits, it is not identifying and should be ignored
        if (vsnr != null) {
            if (!vsnr.isEmpty() && !vsnr.matches(".*\\d+.*")) {
                return List.of(mail);
            }
        }

        String contract_id = mail.xpath_text("/Mail/Data/Contract/@id");
        // Only the first Seal's text is used as the seal key.
        String siegel = mail.xpath_text("/Mail/Data/Contract/Seals/Seal");
        String sparte_id = mail.xpath_text("/Mail/Data/Contract/References/Reference[@relation='Sparte']/@id");

        HashMap<String, String> param1 = new HashMap<>();
        if (contract_id != null) {
            if (!contract_id.isEmpty()) {
                param1.put("contract_id", contract_id);
            }
        }
        if (vsnr != null) {
            if (!vsnr.isEmpty()) {
                param1.put("vsnr", vsnr);
            }
        }
        if (siegel != null) {
            if (!siegel.isEmpty()) {
                param1.put("first_seal", siegel);
            }
        }
        // The Sparte id goes into the AND group, so it narrows matches instead of widening them.
        HashMap<String, String> param2 = new HashMap<>();
        if (sparte_id != null) {
            if (!sparte_id.isEmpty()) {
                param2.put("class_id", sparte_id);
            }
        }

        return query_tantamount_mails_impl(mail, param1, param2, status, archive, "contract", only_undamaged);
    }

    // Builds an Aktion = Transfer predicate, an OR group of params1 and an AND group of status,
    // archive and, for contract queries, the params2 entries. The result is a mutable list that
    // always contains mail, sorted by mail_comparator.
    public static List<Inex_mail_incoming> query_tantamount_mails_impl(Inex_mail_incoming mail, HashMap<String, String> params1, HashMap<String, String> params2, String status, String arch, String type, boolean only_undamaged) throws Managed_exception {
        // Without any identifying key there is nothing to match on. The returned List.of is
        // immutable, unlike the list produced below, so callers must not modify the result.
        if (params1.isEmpty()) {
            return List.of(mail);
        }

        Managed_fetch_request mdoc_fetch_request = new Managed_fetch_request.ManagedDocumentFetchRequest<>("evvemex/ima/mail/incoming/inex/1.1/config.xml");

        Predicate aktion_pred = new Predicate("Aktion", "eq", "Transfer");               // action = transfer
        CompoundPredicate param_pred2 = new CompoundPredicate("and");       // for the remaining parameters
        // An empty or null status adds no status filter, so mails of every status match.
        if (!Strings.nullToEmpty(status).isEmpty()) {
            param_pred2.add(new Predicate("Status", "eq", status));                      // status = $status
        }
        // A null archive skips the filter, but an empty string still adds Archiv = "". Both public
        // overloads pass "", so they only find mails with an empty archive value.
        if (arch != null) {
            param_pred2.add(new Predicate("Archiv", "eq", arch));                        // arch attribute $arch
        }
        CompoundPredicate param_pred1 = new CompoundPredicate("or");                 // for all paramters that should be connected with OR
        for (String param1 : params1.keySet()) {
            param_pred1.add(new Predicate(param1, "eq", params1.get(param1)));
        }
        // params2 and the damage-id rule apply only when type is "contract". Damage queries ignore
        // both.
        if (type.equals("contract")) {
            for (String param2 : params2.keySet()) {
                param_pred2.add(new Predicate(param2, "eq", params2.get(param2)));
            }
            // When only_undamaged is false, the group is restricted to mails whose damage_id is
            // empty. When it is true, no damage-id predicate is added.
            if (!only_undamaged) {
                param_pred2.add(new Predicate("damage_id", "eq", "")); // only mails without a damage id
            }
        }
        // The request receives the three parts in this order: action, OR group, then AND group.
        mdoc_fetch_request.add(aktion_pred);
        mdoc_fetch_request.add(param_pred1);
        mdoc_fetch_request.add(param_pred2);

        // execute
        List items = mdoc_fetch_request.execute();

        // copy the result set to sort it
        List<Inex_mail_incoming> mails = new ArrayList<>();
        for (Object item : items) {
            Managed_document source = (Managed_document) item;
            mails.add((Inex_mail_incoming) source);
        }
        // The source mail is appended if the store did not return it, for example when its own
        // status differs from the requested one. contains relies on the documents' equals.
        if (!mails.contains(mail)) {
            mails.add(mail);
        }

        // sort the mails
        mails.sort(Assign_inex_mails_action.mail_comparator);

        // Callers use size() > 1 to tell whether other mails share the keys, because the source
        // mail is always in the list.
        return mails;
    }

    // Builds and stores a new customer. The preferred source is a Person or Company in the mail's
    // Data that has a Name, and the fallback is the field values under /Mail/Temp/Kunde. If
    // neither exists, an Inex_assign_exception is thrown. The first XPath picks the Person or
    // Company whose id is referenced with relation Kunde by a Contract or Damage in the same mail.
    public static Managed_document create_customer_from_transfer(Inex_mail_incoming mail) throws Managed_exception, Inex_assign_exception {
        Contact_base customer;

        // unassigned (cleaned) customer data should always be complete
        XML_element ima_cust = mail.xpath_elem("(/Mail/Data/*[local-name()=('Person','Company')][@id=/Mail/Data/*[local-name() = ('Contract', 'Damage')]/References/Reference[@relation='Kunde']/@id])[1]");
        // fallback on mail customer if no reference exists
        if (ima_cust == null) {
            // Falls back to the first Person or Company in Data when no contract or damage
            // references a customer.
            ima_cust = mail.xpath_elem("/Mail/Data/*[local-name()=('Person','Company')][1]");
        }
        if (ima_cust != null) {
            // Works on a copy, so setting the new id below does not alter the mail's own Data
            // element.
            ima_cust = (XML_element) ima_cust.copy();
        }

        // check if mail contains customer /Temp or only empty elements (always create Temp/Kunde as placeholders)
        boolean mail_cust = mail.xpath_bool("exists(/Mail/Temp/Kunde/*[string-length(text()) ne 0])");

        // there needs to be either a good customer from the assignment or a mail customer
        if (ima_cust != null && !ima_cust.xpath_text("Name").isEmpty()) {
            // The Data customer wins over Temp/Kunde whenever it has a non-empty Name, even if
            // Temp/Kunde is also filled.
            Managed_document_id cust_id;
            // check if it`s a Person or Company
            String anrede = ima_cust.xpath_text("Anrede");

            // A Person whose Anrede is "Firma" receives a Company id. The serialized XML is then
            // renamed to match below.
            if ("Firma".equals(anrede) || ima_cust.getName().equals("Company")) {
                cust_id = mail.persistent_store().createId("Company");
            }
            else {
                cust_id = mail.persistent_store().createId("Person");
            }
            // The customer id is replaced with a freshly created store id, so the new document
            // never reuses the id from the transfer.
            ima_cust.attr_val("id", cust_id.absolute_id());

            String cust_str = ima_cust.serialize();
            // Turns the serialized Person into a Company document: the root tag and the config
            // path are swapped and an empty Vorname is dropped. For a Company source, the
            // Person-specific replacements find nothing to change.
            if ("Firma".equals(anrede)) {
                cust_str = cust_str.replaceFirst("<Person", "<Company")
                        .replaceAll("</Person>$", "</Company>")
                        .replace("evvemex/ima/person/1.2/config.xml", "evvemex/ima/company/1.1/config.xml")
                        .replace("<Vorname/>", "");
            }

            // The document is parsed from the rewritten XML, so its type follows the config path
            // and root name now in the string.
            customer = (Contact_base) Managed_document.create(new StringReader(cust_str));
        }
        else if (mail_cust) {
            // Reached only when Temp/Kunde has at least one child with non-empty text. The Type
            // child chooses a Company document, and any other value gives a Person.
            XML_element temp_cust = mail.xpath_elem("/Mail/Temp/Kunde");
            String type = temp_cust.xpath_text("Type");
            // Each field is copied from Temp/Kunde into the root element by name. A field missing
            // in Temp yields whatever xpath_text returns for an absent node.
            customer = (Contact_base) Managed_document.create(type.equals("Company") ? "evvemex/ima/company/1.1/config.xml" : "evvemex/ima/person/1.2/config.xml");

            // copy the mail customer fields
            for (String mc_name : new String[] {
                    "Anrede",
                    "Vorname",
                    "Name",
                    "Geboren",
                    "PLZ",
                    "Ort",
                    "Strasse",
                    "Hausnummer"
            }) {
                String mc_value = temp_cust.xpath_text(mc_name);
                customer.set_value("/*/" + mc_name, mc_value);
            }
        }
        else {
            // Neither source has usable customer data.
            throw new Inex_assign_exception("Keine Kundendaten vorhanden.");
        }

        // Both branches converge here, so the steps below apply to every created customer.
        customer.turn_into(Managed_document.StateType.RICH);

        // Every customer created here is marked with the connection type Kunde.
        customer.set_value("/*/Verbindung", "Kunde");

        // only replace broker references that don't match the current user
        String broker_id = customer.xpath_text("References/Reference[@relation = 'Betreuer']/@id");
        // When a current broker is set in the preferences and differs from the customer's Betreuer
        // reference, the reference is replaced. With no current broker, the transferred reference
        // is kept unchanged.
        String cur_broker_id = Preferences.app_preferences()
                .current_broker()
                .map(broker -> broker.id().absolute_id())
                .orElse(null);
        if (cur_broker_id != null) {
            if (!cur_broker_id.equals(broker_id)) {
                customer.remove_reference("Betreuer");
                customer.add_reference("Betreuer", cur_broker_id);
            }
        }

        customer.setChanged();
        // The file-line text chooses its suffix from mail_cust: "(Mail Customer)" when mail_cust
        // is false, otherwise "(Clean)".
        customer.store(File_line.file_line("Created Customer from Transfer " + (!mail_cust ? "(Mail Customer)" : "(Clean)")));

        return customer;
    }

    // Builds and stores a contract from the mail's Contract element, or from a blank config when
    // the mail has none. It then rewrites the customer, supplier, VSNR, status, source and asset
    // fields, adds Buendel references and, for KFZ classes, a Halter reference on the vehicle
    // object.
    public static Managed_document create_contract_from_transfer(Inex_mail_incoming mail, String customer_id, HashMap<String, String> asset_mapping, XML_element assets_doc) throws Managed_exception {
        Contract contract;

        // check if mail contains contract or just a dummy element for Temp/selected_supplier
        boolean mail_contract = mail.xpath_bool("exists(/Mail/Data/Contract)");

        if (mail_contract) {
            XML_element transferred_contract = (XML_element) mail.xpath_elem("/Mail/Data/Contract").copy();
            // A fresh store id of the same kind as the element's local name replaces the
            // transferred id.
            transferred_contract.attr_val("id", mail.persistent_store().createId(transferred_contract.getLocalName()).absolute_id());
            contract = (Contract) Managed_document.create(new StringReader(transferred_contract.serialize()));
        }
        else {
            contract = (Contract) Managed_document.create("evvemex/ima/contract/1.1/config.xml");
        }

        contract.turn_into(Managed_document.StateType.RICH);

        // set or update customer reference
        String mail_customer_id = Strings.nullToEmpty(mail.xpath_text("/Mail/Data/Contract/References/Reference[@relation='Kunde']/@id"));        
        // With no Kunde reference in the mail's contract, one is added. Otherwise every value
        // equal to the old customer id, whether in an element or an attribute, is rewritten to
        // customer_id, so other places that carry that id change as well.
        if (mail_customer_id.isEmpty()) {            
            contract.add_reference("Kunde", customer_id);
        }
        else {
            String mail_customer_literal = xpath_literal(mail_customer_id);
            contract.xpath("//*[. = " + mail_customer_literal + "]|//@*[. = " + mail_customer_literal + "]").forEach(n -> n.setText(customer_id));
        }

        // use supplier (/Mail/Temp/selected_supplier) if avail
        String temp_supplier = Strings.nullToEmpty(mail.xpath_text("/Mail/Temp/selected_supplier"));
        // A supplier chosen in Temp replaces all existing Anbieter references.
        if (!temp_supplier.isEmpty()) {
            contract.remove_reference("Anbieter");
            contract.add_reference("Anbieter", temp_supplier);
        }

        // use VSNR eingabe if avail
        String temp_vsnr = Strings.nullToEmpty(mail.xpath_text("/Mail/Temp/VSNR"));
        // A VSNR typed into Temp overrides the transferred one. This runs before the Buendel
        // check, so the check sees the final VSNR.
        if (!temp_vsnr.isEmpty()) {
            contract.set_value("/Contract/VSNR", temp_vsnr);
        }

        // start in status Vertrag if no status is set
        if (Strings.nullToEmpty(contract.xpath_text("/Contract/Status")).isEmpty()) {
            // The status is only set when it is empty or missing, so a transferred status is kept.
            contract.set_value("/Contract/Status", "vertrag");
        }

        contract.set_value("/Contract/Source", "INEX");

        // The transferred Assets element is removed before the asset ids are rewritten, so only
        // references outside it are remapped.
        XML_element assets_node = contract.xpath_elem("/*/Assets");
        if (assets_node != null) {
            assets_node.remove();
        }

        // set the updated asset references
        replace_asset_ids(contract, asset_mapping, assets_doc);

        // check for Buendel
        String c_vsnr = Strings.nullToEmpty(contract.xpath_text("/Contract/VSNR"));
        // Runs after the customer and VSNR updates because it compares the final VSNR against the
        // customer's contracts.
        check_for_buendel(customer_id, contract, c_vsnr);

        // The Halter step runs after replace_asset_ids, so the Objekt id read below is already the
        // remapped asset id.
        String buendel_halter_id = Strings.nullToEmpty(contract.xpath_text("/Contract/References/Reference[@relation = 'Halter']/@id"));
        String sparte = contract.xpath_text("/Contract/References/Reference[@relation = 'Sparte']/@id");
        if (!buendel_halter_id.isEmpty() && Merge_action.KFZ_CLASSES.contains(sparte)) {
            // Picks the Objekt reference whose id is not the customer id. If several match,
            // xpath_text decides which value is returned.
            String kfz_id = contract.xpath_text("/Contract/References/Reference[@id != " + xpath_literal(customer_id) + " and @relation = 'Objekt']/@id");
            Managed_document kfz;
            // A failure to load or store the vehicle is reported and swallowed, so the contract
            // itself is still stored.
            try {
                kfz = Managed_document.load(kfz_id);
                kfz.add_reference("Halter", buendel_halter_id);
                kfz.setChanged();
                kfz.store(File_line.file_line("Added Halter to KFZ while creating Contract from Transfer"));
            }
            catch (Managed_exception ex) {
                Error_support.report(ex);
            }
        }

        contract.setChanged();
        contract.store(File_line.file_line("Created Contract from Transfer " + (mail_contract ? "(Mail Contract)" : "(Clean)")));

        return contract;
    }

    // Adds a Buendel reference for every contract of the customer that has the same VSNR and the
    // Buendel class. Several matches produce several references. Company customers and an empty
    // VSNR add nothing.
    private static void check_for_buendel(String customer_id, Managed_document contract, String vsnr) throws Managed_exception {
        // reference every Buendel contract of the customer that has the same VSNR
        Managed_document customer = Managed_document.load(customer_id);
        if (customer instanceof Person && !vsnr.isEmpty()) {
            // The Vertraege value is cast unchecked to a list of documents, so any other value
            // type throws at the cast or while iterating.
            List<Managed_document> contracts = (List<Managed_document>) customer.get("Vertraege");
            for (Managed_document vertragsbeziehung : contracts) {
                String other_vsnr = Strings.nullToEmpty(vertragsbeziehung.xpath_text("/Contract/VSNR"));
                String other_sparte = Strings.nullToEmpty(vertragsbeziehung.xpath_text("/Contract/References/Reference[@relation = 'Sparte']/@id"));
                // Both sides are compared as non-null strings, so a contract without VSNR or
                // Sparte never matches a non-empty VSNR.
                if (other_vsnr.equals(vsnr) && other_sparte.equals("/db/ima/Class/Buendel.xml")) {
                    // Buendel reference for contract will be created here
                    contract.add_reference("Buendel", vertragsbeziehung.id().absolute_id());
                }
            }
        }
    }

    // Builds and stores a damage in the same way as the contract: it copies the mail's Damage or
    // starts blank, rewrites the customer and contract references, takes the class name from the
    // contract's Sparte, applies Temp overrides and remaps asset ids. An empty contract_id leaves
    // the contract reference untouched.
    public static Managed_document create_damage_from_transfer(Inex_mail_incoming mail, String customer_id, String contract_id, HashMap<String, String> asset_mapping, XML_element assets_doc) throws Managed_exception {
        Damage damage;

        // When the mail has no Damage element, a blank damage is created from its config.
        boolean mail_damage = mail.xpath_bool("exists(/Mail/Data/Damage)");

        if (mail_damage) {
            XML_element transferred_damage = (XML_element) mail.xpath_elem("/Mail/Data/Damage").copy();
            transferred_damage.attr_val("id", mail.persistent_store().createId(transferred_damage.getLocalName()).absolute_id());
            damage = (Damage) Managed_document.create(new StringReader(transferred_damage.serialize()));
        }
        else {
            damage = (Damage) Managed_document.create("evvemex/ima/damage/1.1/config.xml");
        }

        damage.turn_into(Managed_document.StateType.RICH);

        // set or update customer reference
        String mail_customer_id = Strings.nullToEmpty(mail.xpath_text("/Mail/Data/Damage/References/Reference[@relation='Kunde']/@id"));        
        // The same add-or-rewrite rule as for contracts: an absent Kunde reference is added, and
        // otherwise every occurrence of the old customer id is replaced.
        if (mail_customer_id.isEmpty()) {
            damage.add_reference("Kunde", customer_id);
        }
        else {
            String mail_customer_literal = xpath_literal(mail_customer_id);
            damage.xpath("//*[. = " + mail_customer_literal + "]|//@*[. = " + mail_customer_literal + "]").forEach(n -> n.setText(customer_id));
        }

        // set or update contract reference
        String mail_contract_id = mail.xpath_text("/Mail/Data/Damage/References/Reference[@relation='Vertrag']/@id");
        // With a contract id and no transferred Vertrag reference, a new reference is added. With
        // both present, every occurrence of the old contract id becomes contract_id. Without a
        // contract id, the damage keeps whatever contract reference it already has.
        if (mail_contract_id.isEmpty() && !contract_id.isEmpty()) {
            damage.add_reference("Vertrag", contract_id);
        }
        else if (!contract_id.isEmpty()) {
            String mail_contract_literal = xpath_literal(mail_contract_id);
            damage.xpath("//*[. = " + mail_contract_literal + "]|//@*[. = " + mail_contract_literal + "]").forEach(n -> n.setText(contract_id));
        }

        // set Class info from selected contract
        if (!contract_id.isEmpty()) {
            // The contract is loaded by id to read its Sparte. If it has none, /Damage/Class is
            // left unchanged.
            Managed_document contract_doc = Managed_document.load(contract_id);
            if (contract_doc != null) {
                Contract contract = (Contract) contract_doc;
                Insurance_type insuranceType = contract.sparte();
                if (insuranceType != null) {
                    damage.set_value("/Damage/Class", (String) insuranceType.get("Name"));
                }
            }
        }

        // use Schadennummer if avail
        String mail_schadennr = Strings.nullToEmpty(mail.xpath_text("/Mail/Temp/Schadennummer"));
        // A damage number typed into Temp overrides the transferred one.
        if (!mail_schadennr.isEmpty()) {
            damage.set_value("/Damage/Nummer", mail_schadennr);
        }

        // Marks the damage as coming from INEX, as for contracts.
        damage.set_value("/Damage/Source", "INEX");

        // set the updated asset references
        replace_asset_ids(damage, asset_mapping, assets_doc);

        damage.setChanged();
        damage.store(File_line.file_line("Created Damage from Transfer " + (mail_damage ? "(Mail Damage)" : "(Clean)")));

        return damage;
    }

    // Re-links every document referenced by the mail: the Kunde reference is replaced when a
    // customer id is given, and the Objekt reference when a broker id is given. A null or empty id
    // leaves that reference alone. Each document is stored separately, so an exception part-way
    // leaves the earlier documents already stored.
    public static void assign_documents(Inex_mail_incoming mail, String customer_id, String broker_id, Default_message_event_bus eb) throws Managed_exception {
        List docrefs = mail.xpath("/Mail/References/Reference[@relation = 'Document']");
        // The ids are read into an array before any document is loaded or stored, so the loop
        // works on a fixed snapshot of the references.
        String[] mail_doc_ids = new String[docrefs.size()];
        for (int i = 0; i < docrefs.size(); i++) {
            mail_doc_ids[i] = ((XML_node) docrefs.get(i)).xpath_text("@id");
        }
        for (String mail_doc_id : mail_doc_ids) {
            Archive_document doc = (Archive_document) Managed_document.load(mail_doc_id);

            if (!Strings.nullToEmpty(customer_id).isEmpty()) {
                doc.remove_reference("Kunde");
                doc.add_reference("Kunde", customer_id);
            }
            if (!Strings.nullToEmpty(broker_id).isEmpty()) {
                doc.remove_reference("Objekt");
                doc.add_reference("Objekt", broker_id);
            }
            doc.setChanged();
            doc.store(File_line.file_line("Assigned Documents"));

            // Reports progress per stored document, using its Source text.
            eb.setDescription("Dokument zugeordnet: " + doc.xpath_text("Source"));
        }
    }

    // Assigns the mail to a broker: its documents get the broker as Objekt, the mail records the
    // broker and a Betreuer reference, and its status is flagged imported. No customer reference
    // is touched because customer_id is passed as null.
    public static void assign_mail_to_broker(Inex_mail_incoming mail, String broker_id, Default_message_event_bus eb) throws Managed_exception {
        assign_documents(mail, null, broker_id, eb);
        mail.set_value("/Mail/Data/Assignment/Assigned_broker", broker_id);
        mail.add_reference("Betreuer", broker_id);

        mail.flag_document("Status", "imported", true);
    }

    public static void assign_mail_to_customer(Inex_mail_incoming mail, String customer_id, Default_message_event_bus eb) throws Managed_exception, Inex_assign_exception {
        // An empty customer_id means a new customer is created from the transfer data. Otherwise
        // the existing customer is loaded.
        boolean new_customer = customer_id.isEmpty();

        Managed_document customer_doc = new_customer ? create_customer_from_transfer(mail) : Managed_document.load(customer_id);
        if (customer_doc == null) {
           throw new Inex_assign_exception("Kunde konnte nicht geladen werden");
        }
        // customer_id is normalised to the document's absolute id, so a newly created customer's
        // id is what gets recorded and referenced.
        customer_id = customer_doc.id().absolute_id();

        // INEX: documents/archive
        mail.set_value("/Mail/Data/Assignment/Assigned_customer", customer_id);
        // The mail's documents get the customer as their Kunde reference.
        assign_documents(mail, customer_id, null, eb);

        if (new_customer) {
            // Only for a newly created customer, the Assigned_customer element records the
            // customer's last-modification string.
            mail.xpath_elem("/Mail/Data/Assignment/Assigned_customer").attr_val("lastChange", customer_doc.last_modification_string());
        }

        mail.add_reference("Kunde", customer_id);

        // The mail is flagged imported only after the documents and references are updated. An
        // exception earlier leaves the status unchanged.
        mail.flag_document("Status", "imported", true);
    }

    public static void assign_mail_to_contract(
            Inex_mail_incoming mail,
            String customer_id,
            String contract_id,
            Default_progress_event_bus pev,
            Default_message_event_bus eb) throws Managed_exception, Inex_assign_exception {
        // An empty id means create. A non-empty id means load the existing record.
        boolean new_customer = customer_id.isEmpty();
        boolean new_contract = contract_id.isEmpty();

        Managed_document customer_doc = new_customer ? create_customer_from_transfer(mail) : Managed_document.load(customer_id);
        if (customer_doc == null) {
            throw new Inex_assign_exception("Kunde konnte nicht geladen werden");
        }
        customer_id = customer_doc.id().absolute_id();

        // The boolean value of the node-set is true when the mail contains a Contract element.
        boolean mail_contrated = mail.xpath_bool("/Mail/Data/Contract");


        // Stays empty and intermediate_doc stays null unless a new contract is built from mail
        // data. Later steps receive these values unchanged.
        HashMap<String, String> change_assets = new HashMap<>();
        XmlDocument intermediate_doc = null;

        // Asset remapping runs only when a new contract is created from the mail's Contract. For
        // an existing contract, the mail's assets are not copied.
        if (new_contract && mail_contrated) {
            // these functions only make sense when a new contract is created
            Map<String, Object> xslt_params = new HashMap<>();
            xslt_params.put("customer_id", customer_id);

            List<String> identifier_params = new ArrayList<>();
            // Each entry becomes "name|id1|id2…", for example "Mueller|a|b" for a name with two
            // customer ids. The stylesheet receives the list as identifier_to_ids.
            for (String name : Assign_inex_mails_action.search_map_ima_customers_name_to_obj.keySet()) {
                identifier_params.add(name.concat("|").concat(Assign_inex_mails_action.search_map_ima_customers_name_to_obj.get(name).stream().map(Assign_inex_mails_action.Customer_obj::get_id).collect(Collectors.joining("|"))));
            }
            xslt_params.put("identifier_to_ids", identifier_params);

            intermediate_doc = mail.transform(
                    new Managed_stylesheet("evvemex/ima/app/merge/1.1/assign_related_assets.xsl"),
                    mail.getURIResolver(),
                    mail.getOutputResolver(),
                    xslt_params
            );

            // The XSLT output yields a map from old to new asset ids. The assets are then created
            // for the customer and linked to it before the contract, which references them, is
            // built.
            change_assets = Merge_action.create_new_asset_ids(intermediate_doc);

            Merge_action.create_assets(mail, change_assets, customer_id);
            Merge_action.add_new_relations_to_customer(customer_doc, customer_id, change_assets);
        }

        // The new contract gets its asset references rewritten through change_assets and
        // intermediate_doc. An existing contract is only loaded.
        Managed_document contract_doc = new_contract ? create_contract_from_transfer(mail, customer_id, change_assets, intermediate_doc) : Managed_document.load(contract_id);

        // 'damage_id' == ''
        List tantamount_mails = query_tantamount_mails_by_contract(mail, "waiting", false);
        // The list always contains this mail, so a size above one means further waiting mails
        // without a damage share the contract keys and a progress range is started.
        if (tantamount_mails.size() > 1) {
            pev.start_progress(0, tantamount_mails.size());
            eb.setText("Weitere Mails werden zugeordnet");
        }

        // The new asset ids are passed on so the grouped mails can be handled with the same
        // remapped assets.
        List<String> updated_assets = new ArrayList<>();
        updated_assets.addAll(change_assets.values());
        // The flags tell the mail whether the customer and contract were new and whether the asset
        // XSLT ran, shown by a non-null intermediate_doc.
        mail.assign_tantamount_mails_by_contract(tantamount_mails, customer_doc, contract_doc, updated_assets, pev, eb, new_customer, new_contract, intermediate_doc != null, true);
    }

    // Assigns the mail to a damage. When an existing damage is chosen, its own Vertrag reference
    // replaces the passed contract_id. The customer is then resolved, the contract loaded or
    // created with asset remapping, and the damage created or linked to a new contract before the
    // tantamount mails are handed on.
    public static void assign_mail_to_damage(
            Inex_mail_incoming mail,
            String customer_id,
            String contract_id,
            String damage_id,
            Default_progress_event_bus pev,
            Default_message_event_bus eb) throws Managed_exception, Inex_assign_exception {
        boolean new_customer = customer_id.isEmpty();
        boolean new_damage = damage_id.isEmpty();

        // load the selected damage and take its contract
        Managed_document damage_doc = null;
        // The existing damage is loaded before the customer so its contract decides whether a new
        // contract is needed. A damage without a Vertrag reference yields an empty id and
        // therefore a new contract.
        if (!new_damage) {
            damage_doc = Managed_document.load(damage_id);
            if (damage_doc == null) {
                throw new Inex_assign_exception("Schaden konnte nicht geladen werden");
            }
            contract_id = Strings.nullToEmpty(damage_doc.xpath_text("/Damage/References/Reference[@relation='Vertrag']/@id"));
        }

        Managed_document customer_doc = new_customer ? create_customer_from_transfer(mail) : Managed_document.load(customer_id);
        if (customer_doc == null) {
            throw new Inex_assign_exception("Kunde konnte nicht geladen werden");
        }
        customer_id = customer_doc.id().absolute_id();

        // Computed only after contract_id may have been replaced by the damage's contract.
        boolean new_contract = contract_id.isEmpty();
        boolean mail_contrated = mail.xpath_bool("/Mail/Data/Contract");

        HashMap<String, String> change_assets = new HashMap<>();
        XmlDocument intermediate_doc = null;

        // Same asset remapping as in assign_mail_to_contract, and only when a new contract is
        // built from the mail's Contract element.
        if (new_contract && mail_contrated) {
            Map<String, Object> xslt_params = new HashMap<>();
            xslt_params.put("customer_id", customer_id);

            List<String> identifier_params = new ArrayList<>();
            for (String name : Assign_inex_mails_action.search_map_ima_customers_name_to_obj.keySet()) {
                identifier_params.add(name.concat("|").concat(Assign_inex_mails_action.search_map_ima_customers_name_to_obj.get(name).stream().map(Assign_inex_mails_action.Customer_obj::get_id).collect(Collectors.joining("|"))));
            }
            xslt_params.put("identifier_to_ids", identifier_params);

            intermediate_doc = mail.transform(
                new Managed_stylesheet("evvemex/ima/app/merge/1.1/assign_related_assets.xsl"),
                mail.getURIResolver(),
                mail.getOutputResolver(),
                xslt_params
            );
            change_assets = Merge_action.create_new_asset_ids(intermediate_doc);

            Merge_action.create_assets(mail, change_assets, customer_id);
            Merge_action.add_new_relations_to_customer(customer_doc, customer_id, change_assets);
        }

        // Unlike the contract variant, a contract that cannot be loaded raises an
        // Inex_assign_exception here, before any damage is created.
        Managed_document contract_doc = new_contract ? create_contract_from_transfer(mail, customer_id, change_assets, intermediate_doc) : Managed_document.load(contract_id);
        if (contract_doc == null) {
            throw new Inex_assign_exception("Vertrag konnte nicht geladen werden");
        }
        contract_id = contract_doc.id().absolute_id();

        // A new damage is created against the resolved contract id, which is already absolute for
        // both loaded and newly created contracts.
        if (new_damage) {
            damage_doc = create_damage_from_transfer(mail, customer_id, contract_id, change_assets, intermediate_doc);
        }
        else {
            // the existing damage had no contract, so link the newly created one
            if (new_contract) {
                // Reached only when the existing damage had no contract: the newly created
                // contract is linked and the damage is stored at once.
                damage_doc.add_reference("Vertrag", contract_id);
                damage_doc.setChanged();
                damage_doc.store(File_line.file_line("Added Contract from Transfer to existing Damage"));
            }
        }

        // Groups waiting mails with empty archive that share the damage id or number. A size above
        // one means other mails exist besides this one.
        List tantamount_mails = query_tantamount_mails_by_damage(mail, "waiting");
        if (tantamount_mails.size() > 1) {
            pev.start_progress(0, tantamount_mails.size());
            eb.setText("Weitere Mails werden zugeordnet");
        }

        List<String> updated_assets = new ArrayList<>();
        updated_assets.addAll(change_assets.values());

        // Hands the group to the mail with the resolved customer, damage and contract and the new
        // asset ids. The flags tell it which records were created and whether the asset XSLT ran.
        mail.assign_tantamount_mails_by_damage(tantamount_mails, customer_doc, damage_doc, contract_doc, updated_assets, pev, eb, new_customer, new_damage, new_contract, intermediate_doc != null, true);
    }
}
