/*
 * Runs a full depot import from the Inex messaging service inside a progress dialog. The action
 * asks for every transfer record, or only those since the stored lastSync value when requested. It
 * loads local depot contracts, persons and Transfer documents and indexes them in lookup maps.
 * Each incoming record then updates a matching local depot and customer, creates a new customer
 * and/or depot, or is saved as a Transfer document that records the conflict. The instance fields
 * are shared state for the anonymous task's helpers, so query_local_data, prepare_maps and
 * process_data must run in that order. On success lastSync advances and the main view and
 * redeployment singleton are marked changed.
 */
package inex.messaging.transfer;

import fad.app.IApplicationWindow;
import fad.app.error.Error_support;
import fad.app.impl.Application;
import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.Memento;
import fad.swingXt.Swing;
import fad.swingXt.binding.data.Predicate;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;
import fad.util.Assert;

import ima.controller.Contact_base;
import ima.controller.Contract;
import ima.controller.Fonds_redeployment;
import ima.controller.Inex_depot_main_view;
import ima.controller.Person;
import ima.controller.Preferences;
import ima.controller.Transfer_depot;

import inex.messaging.Inex_message_handler;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_fetch_request;

import net.evvemex.ida.gui.action.Managed_abstract_action;
import net.evvemex.ima.InexMessageHandlers;
import net.evvemex.xml.om.types.Contract_depot;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.XmlDocument;

/**
 * Keeps the mementos, message handler and every lookup map as instance fields so the task built in
 * doExecute can reach them from its helper methods; callers must pass the parameters
 * use_last_timestamp and main_view_id.
 */
public class Inex_get_all_action extends Managed_abstract_action {

    Memento app_memento;
    Memento depot_memento;
    Inex_message_handler message_handler;
    /**
     * Formats the timestamp that mark_synced writes to lastSync; do_inex_request sends that same
     * string back as the since-value when an incremental fetch is requested.
     */
    SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Kept as text; only the exact value "yes" turns on the incremental fetch in do_inex_request.
     */
    private String use_last_timestamp;
    List<Managed_document> local_depots;
    List<Person> local_customers;
    List<Transfer_depot> local_transfers;
    /**
     * Maps the depot number found inside each local Transfer document to that Transfer's absolute
     * id. store_transfer_object uses it to overwrite an existing Transfer for a depot number
     * instead of adding another one; if two local Transfers share a number, the one later in the
     * fetch result wins.
     */
    HashMap<String, String> search_map_ima_transfers = new HashMap<String, String>();
    /**
     * Key is depot number concatenated with supplier id, for example "4711" + "S1" = "4711S1"; the
     * value is the external customer number map of the depot's first customer, whose keys are the
     * customer numbers compared in process_data.
     */
    HashMap<String, HashMap<String, String>> search_map_customer_nr = new HashMap<String, HashMap<String, String>>(); //search map for person and depot nr
    /**
     * Same key as search_map_customer_nr; the value is the local id of the depot's first customer,
     * overwritten by the last depot put under that key.
     */
    HashMap<String, String> search_map_ima_customer_id = new HashMap<String, String>();
    /**
     * External customer number to the ids of every local Person carrying it; a list longer than
     * one means the number cannot pick a single customer.
     */
    HashMap<String, ArrayList> search_map_customer_nr_to_ima_ids = new HashMap<String, ArrayList>();
    /**
     * Same key as search_map_customer_nr; the value is the local depot id, again the last one put
     * under that key.
     */
    HashMap<String, String> search_map_ima_depot_id = new HashMap<String, String>();
    /**
     * process_data only tests whether a key is present here, so presence alone means two or more
     * local depots produced the same depot-number-plus-supplier key.
     */
    HashMap<String, Integer> search_map_duplets = new HashMap<String, Integer>(); //depotnumber + provider id are the keys of a duplet
    /**
     * Fallback maps keyed by depot number alone, so an incoming record whose supplier differs from
     * the local depot can still find it; this map and the three below mirror the four keyed maps
     * above.
     */
    HashMap<String, HashMap<String, String>> search_map_customer_nr_depotnr_only = new HashMap<String, HashMap<String, String>>(); //search map for depot nr only
    HashMap<String, Integer> search_map_depotnr_only_duplets = new HashMap<String, Integer>();
    HashMap<String, String> search_map_depotnr_only_ima_customer_id = new HashMap<String, String>();
    HashMap<String, String> search_map_depotnr_only_ima_depot_id = new HashMap<String, String>();
    HashMap<String, String> inex_customer_id_to_ima_id = new HashMap<String, String>();

    {
        // Runs for every new action before the constructor body, so each instance gets its own
        // live message handler and async execution is enabled before doExecute can run.
        app_memento = Application.getInstance().getMemento();
        message_handler = InexMessageHandlers.create_live_depot_message_handler();
        setAsyncExecutionEnabled(true);
    }

    public Inex_get_all_action() {
        super("cmd_inex_get_all");
    }

    @Override
    protected boolean doExecute() throws Throwable {
        // The child memento "Depots" is where lastSync is read and written; passing true lets
        // getChild provide it on the first run.
        this.depot_memento = this.app_memento.getChild("Depots", true);
        // Both parameters must be present: a missing one makes toString throw a
        // NullPointerException before any task or dialog is created.
        this.use_last_timestamp = getParameters().get("use_last_timestamp").toString();
        String main_view_id = getParameters().get("main_view_id").toString();

        // The anonymous task's methods read the action's fields and the local main_view_id;
        // asyncExecution is the entry point the task framework calls.
        Task task = new Task_base() {
            @Override
            protected void asyncExecution() throws Throwable {
                get_all();
            }

            private void get_all() throws Throwable {
                // Elapsed time covers the whole import, including the server request, and is
                // printed before end_progress.
                long start = System.currentTimeMillis();
                caption("Depotabruf");
                try {
                    // Emptied first so the keyed maps reflect only the local data queried in this
                    // run.
                    clear_maps();
                    //do the inex_request
                    XmlDocument xml_data = do_inex_request();

                    // Every element named Transfer exactly five levels below the response root
                    // counts as one record; the wildcards step over the envelope levels without
                    // naming them.
                    List transfer_objects = xml_data.xpath("/*/*/*/*/*[name()='Transfer']");
                    // An empty answer still advances lastSync and triggers redeployment, so the
                    // next incremental request starts from the current time.
                    if (transfer_objects.size() == 0) {
                        mark_synced();
                        this.force_redeployment_transformation();
                        return; //here no data received... so return
                    }
                    // The range equals the record count because process_data advances progress
                    // once per record, including skipped and failed ones.
                    start_progress(0, transfer_objects.size());

                    // The local queries must finish before prepare_maps reads local_depots,
                    // local_customers and local_transfers.
                    this.query_local_data();
                    this.prepare_maps();
                    this.process_data(transfer_objects);

                    // Reached only when process_data returns; an error inside one record is caught
                    // there, so lastSync advances even if some records were not imported.
                    mark_synced();
                    //clear maps
                    this.clear_maps();
                    this.force_redeployment_transformation();
                } catch (Exception e) {
                    Error_support.report(e);
                    this.clear_maps();
                }
                long end = System.currentTimeMillis();
                long delay = end - start;
                System.out.println("Gesamter Prozess dauerte: " + delay + "ms");
                // Runs on both the normal and the error path, so the progress dialog is always
                // told the work ended once get_all completes.
                end_progress();
            }

            /**
             * Execute an inex request for all inex depot data
             *
             * @return The inex data as XML.
             */
            private XmlDocument do_inex_request() throws Throwable {
                setDescription("Serveranfrage läuft...");
                // With "yes" the stored lastSync string becomes the since-value of the request;
                // with anything else an empty string is passed instead.
                String last_get_all = use_last_timestamp.equals("yes") ? depot_memento.getString("lastSync") : "";
                long start = System.currentTimeMillis();
                // The request body is built first and then wrapped with the handler's header into
                // a "getAll" message; inex_message yields the response as an XmlDocument.
                String request = message_handler.get_all_request_string(last_get_all);
                setDescription("Der Server bereitet die Daten vor. Dies kann einige Minuten dauern...");
                String xml = message_handler.inex_request_message("getAll", message_handler.header_string(), request);
                XmlDocument xml_data = message_handler.inex_message(xml);
                long end = System.currentTimeMillis();
                long delay = end - start;
                System.out.println("Serveranfrage dauerte: " + delay + "ms");
                return xml_data;
            }

            // Called at the end of both the empty-response path and the normal path of get_all,
            // but not after an exception.
            private void force_redeployment_transformation() {
                Fonds_redeployment.instance().setChanged();
            }

            /**
             * Query local database for Contract, Person and Transfer objects relevant for
             * later import.
             */
            private void query_local_data() throws Throwable {
                // Three separate fetches fill local_depots, local_customers and local_transfers,
                // which prepare_maps then indexes.
                this.setDescription("Lokale Datensätze zum Vergleichen werden abgefragt ...");
                long start = System.currentTimeMillis();
                //depots
                Managed_fetch_request cmd_local_depots = new Managed_fetch_request.ManagedDocumentFetchRequest<Contract>(Contract.class.getSimpleName());
                // Only contracts whose Sparte equals the depot class path are fetched, so other
                // contract kinds never appear in the depot maps.
                cmd_local_depots.add(new Predicate("Sparte", "eq", "/db/ima/Class/Depots.xml"));
                local_depots = cmd_local_depots.execute();

                //customers
                Managed_fetch_request cmd_local_customers = new Managed_fetch_request.ManagedDocumentFetchRequest<Person>(Person.class.getSimpleName());
                // No predicate: every local Person is fetched, because
                // search_map_customer_nr_to_ima_ids must cover all external customer numbers.
                local_customers = cmd_local_customers.execute();

                //transfers
                Managed_fetch_request cmd_local_transfers = new Managed_fetch_request.ManagedDocumentFetchRequest<Transfer_depot>("Transfer");
                // Only Transfer documents with the depot transfer configuration are fetched; these
                // are the ones store_transfer_object may update.
                cmd_local_transfers.add(new Predicate("config_str", "eq", "evvemex/ima/transfer/depot/1.1/config.xml"));
                local_transfers = cmd_local_transfers.execute();
                long end = System.currentTimeMillis();
                long delay = end - start;
                System.out.println("Lokale DB Abfragen dauerten: " + delay + "ms");
            }

            /**
             * Prepare a caching system for faster data comparison.
             */
            private void prepare_maps() {
                long start = System.currentTimeMillis();
                this.setDescription("Importvorgang wird vorbereitet ...");
                //build ima_transfers search-map: <DepotNr, transferId>
                for (Transfer_depot transfer_depot : local_transfers) {
                    //TransferObjecte, those still not have an associated depot
                    String depot_nr = transfer_depot.xpath_text("/*/Contract/Contract/Parameter[@key='Depotnummer']");
                    search_map_ima_transfers.put(depot_nr, transfer_depot.id().absolute_id());
                }

                //build search map for person and depot nr
                for (Managed_document depot : local_depots) {
                    String depot_nr = depot.xpath_text("/Contract/Contract/Parameter[@key='Depotnummer']");
                    String supplier_id = depot.xpath_val("/*/References/Reference[@relation='Anbieter']/@id");
                    // A missing supplier becomes an empty string, so such a depot's key is its
                    // bare depot number, for example "4711" + "" = "4711".
                    supplier_id = supplier_id == null ? "" : supplier_id;
                    String key = depot_nr + supplier_id;
                    // Only the first linked customer is used; a depot whose customer list is empty
                    // or starts with null is left out of all maps, so an incoming record for it
                    // can fall through to the create-new branch.
                    List<Contact_base> customer = (List<Contact_base>) depot.get("Kunde");
                    if (customer.size() > 0 && customer.get(0) != null) {
                        // The null check above is needed because Optional.of throws on a null
                        // value.
                        Optional<Contact_base> optional_customer = Optional.of(customer.get(0));
                        //Search map: Depotnummer is key for a hashmap, which contains an external customer number
                        if (search_map_customer_nr.containsKey(key)) {
                            //if the local depot number is still within hashmap the key is marked as duplet
                            Integer counting = search_map_duplets.containsKey(key) ? search_map_duplets.get(key) : 0;
                            search_map_duplets.put(key, counting++);
                        }
                        search_map_customer_nr.put(key, optional_customer.isPresent() ? optional_customer.get().external_investment_customer_numbers() : null);
                        search_map_ima_customer_id.put(key, optional_customer.isPresent() ? optional_customer.get().id().absolute_id() : null);
                        search_map_ima_depot_id.put(key, depot.id().absolute_id());
                        //two search maps one only with depot number as key
                        if (search_map_customer_nr_depotnr_only.containsKey(depot_nr)) {
                            //if the local depot number is still within hashmap the key is marked as duplet
                            Integer counting = search_map_depotnr_only_duplets.containsKey(depot_nr) ? search_map_depotnr_only_duplets.get(depot_nr) : 0;
                            search_map_depotnr_only_duplets.put(depot_nr, counting++);
                        }
                        search_map_customer_nr_depotnr_only.put(depot_nr, optional_customer.isPresent() ? optional_customer.get().external_investment_customer_numbers() : null);
                        search_map_depotnr_only_ima_customer_id.put(depot_nr, optional_customer.isPresent() ? optional_customer.get().id().absolute_id() : null);
                        search_map_depotnr_only_ima_depot_id.put(depot_nr, depot.id().absolute_id());
                    }
                }

                // Builds the reverse index. Example: persons P1 and P2 both holding number "K7"
                // give "K7" -> [P1, P2]. The existing list is copied, extended and stored again
                // under the same key.
                for (Person customer : local_customers) {
                    ArrayList ima_ids;
                    Map<String, String> external = customer.external_investment_customer_numbers();
                    for (Map.Entry<String, String> entry : external.entrySet()) {
                        ima_ids = new ArrayList();
                        if (search_map_customer_nr_to_ima_ids.get(entry.getKey()) != null) {
                            ima_ids.addAll(search_map_customer_nr_to_ima_ids.get(entry.getKey()));
                        }
                        ima_ids.add(customer.id().absolute_id());
                        search_map_customer_nr_to_ima_ids.put(entry.getKey(), ima_ids);
                    }
                }
                long end = System.currentTimeMillis();
                long delay = end - start;
                System.out.println("Aufbauen der Maps dauerte: " + delay + "ms");
            }

            // Each record is handled in its own try block, so one failing record is reported and
            // the loop moves on to the next.
            private void process_data(List<XML_node> transfer_objects) throws Throwable {
                for (XML_node transfer_object : transfer_objects) { //for each inex transfer object
                    try {
                        XML_element person = transfer_object.xpath_elem("*[name()='Person']");
                        XML_element contract = transfer_object.xpath_elem("*[name()='Contract']");
                        String salutation = person.xpath_text("*[name()='Anrede']");

                        //skip closed depots or company partners
                        if ("yes".equals(contract.xpath_text("*[name()='Contract']/*[name()='Parameter' and @key='geschlossen']")) || "Firma".equals(salutation)) {
                            continue;
                        }
                        String first_name = person.xpath_text("*[name()='Vorname']");
                        String last_name = person.xpath_text("*[name()='Name']");
                        // The customer number is the text of Kundennummern/Company and its id is
                        // that element's @id; both are used to match or extend a local customer's
                        // external numbers.
                        String customer_number = person.xpath_text("*[name()='Kundennummern']/*[name()='Company']");
                        String customer_number_ima_id = person.xpath_text("*[name()='Kundennummern']/*[name()='Company']/@id");
                        String depot_number = contract.xpath_text("*[name()='Contract']/*[name()='Parameter' and @key='Depotnummer']");
                        String supplier_id = contract.xpath_text("*[name()='References']/*[name()='Reference' and @relation='Anbieter']/@id"); //<Reference relation="Anbieter" uri="/db/ima/Class/Supplier06000.xml" id="Supplier06000:06004"/>

                        setDescription("Depot " + depot_number + ": " + first_name + " " + last_name + " wird verarbeitet");

                        //search external_investment_customer_numbers for match with local number
                        String key = depot_number + supplier_id;
                        // First attempt, a unique match on depot number plus supplier. Example:
                        // local depot 4711/S1 whose customer holds {"K7"}: incoming customer K7
                        // updates that depot, K9 yields CUSTOMER_NR_CONFLICT, and a local customer
                        // without any external numbers adopts K9.
                        if (search_map_customer_nr.containsKey(key) && !search_map_duplets.containsKey(key)) {
                            boolean externe_nr_match = false;
                            HashMap<String, String> map = search_map_customer_nr.get(key);
                            for (Map.Entry<String, String> externe_nr : map.entrySet()) {
                                if (externe_nr.getKey().equals(customer_number)) {
                                    externe_nr_match = true;
                                    break;
                                }
                            }
                            if (!externe_nr_match && map.size() != 0) {
                                this.store_transfer_object(person, contract, Transfer_depot.Type.CUSTOMER_NR_CONFLICT, search_map_ima_transfers);
                            } else {
                                //get the id from customer and load customer object and update ext. customer number
                                Person customer = (Person) Managed_document.load(search_map_ima_customer_id.get(key));
                                // An empty external number map means the local customer has none
                                // yet, so the incoming number and its id are added instead of
                                // being treated as a conflict.
                                if (map.size() == 0) {
                                    customer.update_external_customer_nr(customer_number, customer_number_ima_id);
                                }
                                //load depot by id and update values
                                Managed_document depot = Managed_document.load(search_map_ima_depot_id.get(key));
                                // A depot loaded as a Contract gets the depot configuration, is
                                // re-created from its XML as a Contract_depot and stored, so the
                                // cast to Contract_depot below holds.
                                if (depot instanceof Contract) {
                                    Managed_configuration config = Managed_configuration.config_by_path("evvemex/ima/contract/depot/1.1/config.xml");
                                    depot.configuration(config);
                                    depot = Contract_depot.create(new StringReader(depot.toXml()));
                                    depot.setChanged();
                                    depot.store(File_line.file_line("Inex_get_all_action"));
                                }
                                customer.update_depot((Contract_depot) depot, contract, false);
                            }
                        } else if (search_map_duplets.containsKey(key)) { //duplicate depot with same provider
                            this.store_transfer_object(person, contract, Transfer_depot.Type.MULTIPLE_DEPOTS, search_map_ima_transfers);
                        } else if (search_map_customer_nr_depotnr_only.containsKey(depot_number) && !search_map_depotnr_only_duplets.containsKey(depot_number)) { //2nd attempt
                            boolean externe_nr_match = false;
                            HashMap<String, String> map = search_map_customer_nr_depotnr_only.get(depot_number);
                            for (Map.Entry<String, String> externe_nr : map.entrySet()) {
                                if (externe_nr.getKey().equals(customer_number)) {
                                    externe_nr_match = true;
                                    break;
                                }
                            }
                            //depot number is already in system, but with another customer. Put it to IGNORE list (ima_transfers)
                            if (!externe_nr_match && map.size() != 0) {
                                this.store_transfer_object(person, contract, Transfer_depot.Type.CUSTOMER_NR_CONFLICT, search_map_ima_transfers);
                            } else {
                                //get the id from customer and load customer object and update ext. customer number
                                Person customer = (Person) Managed_document.load(search_map_depotnr_only_ima_customer_id.get(depot_number));
                                // As in the first attempt, a customer without external numbers
                                // takes over the incoming number.
                                if (map.size() == 0) {
                                    customer.update_external_customer_nr(customer_number, customer_number_ima_id);
                                }
                                //load depot by id and update values
                                Managed_document depot = Managed_document.load(search_map_depotnr_only_ima_depot_id.get(depot_number));
                                if (depot instanceof Contract) {
                                    Managed_configuration config = Managed_configuration.config_by_path("evvemex/ima/contract/depot/1.1/config.xml");
                                    depot.configuration(config);
                                    depot = Contract_depot.create(new StringReader(depot.toXml()));
                                    depot.setChanged();
                                    depot.store(File_line.file_line("Inex_get_all_action"));
                                }
                                //update supplier id
                                Contract_depot contract_depot = (Contract_depot) depot;
                                // The supplier is changed to the incoming one both in the Anbieter
                                // reference id and in the Anbieter element before the depot is
                                // passed to update_depot.
                                contract_depot.set_value("/Contract/References/Reference[@relation='Anbieter']/@id", supplier_id);
                                contract_depot.set_value("/Contract/Anbieter", supplier_id);
                                customer.update_depot(contract_depot, contract, false);
                            }
                        } else if (search_map_depotnr_only_duplets.containsKey(depot_number)) { //same depot number with different suppliers
                            // Two or more local depots carry this depot number under different
                            // suppliers, so the record is parked as a Transfer.
                            this.store_transfer_object(person, contract, Transfer_depot.Type.MULTIPLE_DEPOTS_DIFFERENT_SUPPLIER, search_map_ima_transfers);
                        } else if (!search_map_customer_nr.containsKey(key) && !search_map_customer_nr_depotnr_only.containsKey(depot_number)) { //no depot (yet) and/or no customer
                            //search if customer already exist (by external number)
                            ArrayList ima_customers = search_map_customer_nr_to_ima_ids.get(customer_number);
                            if (ima_customers == null || ima_customers.size() == 0) { //no local customer
                                //first check if there is a customer-create duplet inside this import...if there is, it is dangerous, cause customer-data could differ
                                String person_inex_id = person.xpath_text("@id");
                                if (!inex_customer_id_to_ima_id.containsKey(person_inex_id)) {
                                    Managed_document_id ima_id = Managed_context.getDefaultContext().getDefaultPersistentStore().createId("Person");
                                    inex_customer_id_to_ima_id.put(person.xpath_text("@id"), ima_id.absolute_id());
                                }
                                person.attr_val("id", inex_customer_id_to_ima_id.get(person_inex_id));
                                //create new customer and depot. Take contract + person object and "merge" it
                                Managed_document customer = Managed_document.create(new StringReader(person.serialize()));
                                customer.setChanged();
                                customer.store(File_line.file_line("Inex_get_all_action"));
                                //search and update for id
                                contract.attr_val("id", Managed_context.getDefaultContext().getDefaultPersistentStore().createId("Contract").absolute_id());
                                XML_element ref = contract.xpath_elem("*[name()='References']/*[name()='Reference' and @relation='Kunde']");
                                ref.attr_val("id", inex_customer_id_to_ima_id.get(person_inex_id));
                                //store depot
                                Contract_depot depot = (Contract_depot) Managed_document.create(new StringReader(contract.serialize()));
                                depot.setChanged();
                                depot.store(File_line.file_line("Inex_get_all_action"));
                                //set main member
                                depot.transform_flag(true);
                            } else {
                                // Exactly one local person holds the customer number, so a new
                                // depot is created and its Kunde reference is set to that person's
                                // id.
                                if (ima_customers.size() == 1) {
                                    String ima_id = (String) ima_customers.get(0);
                                    //update id
                                    contract.attr_val("id", Managed_context.getDefaultContext().getDefaultPersistentStore().createId("Contract").absolute_id());
                                    //create depot and link it to the local customer
                                    Contract_depot depot = (Contract_depot) Managed_document.create(new StringReader(contract.serialize()));
                                    depot.set_value("/*/References/Reference[@relation='Kunde']/@id", ima_id);
                                    depot.setChanged();
                                    depot.store(File_line.file_line("Inex_get_all_action"));
                                    //set main member
                                    depot.transform_flag(true);
                                } else {
                                    // if there are still more than 1 customer with same external nr, write it to some XML for manual fix
                                    store_transfer_object(person, contract, Transfer_depot.Type.NO_LOCAL_DEPOT_AND_MUTLIPLE_CUSTOMERS, search_map_ima_transfers);
                                }
                            }
                        } else { //else only to control if a non-taken-state of depot should exist
                            System.err.println("Depot mit Nummer " + depot_number + " (Kundennr.:" + customer_number + ") wurde beim Import nicht verarbeitet");
                        }
                    } catch (Exception e) {
                        // The whole record is serialised into the debug output so the failing
                        // input can be inspected; the error is also reported and the loop
                        // continues.
                        Assert.debug("Fehler beim Depotimport für Transfer-Objekt:\n" + transfer_object.serialize(), e);
                        Error_support.report(e);
                    }
                    // Advances once per record whether it was processed, skipped or failed,
                    // matching the range set in get_all.
                    this.increment_progress();
                }
            }

            /**
             * Store transfer object into database.
             */
            private void store_transfer_object(XML_node person, XML_node contract, Transfer_depot.Type type, HashMap<String, String> search_map) throws Throwable {
                String depot_number = contract.xpath_text("*[name()='Contract']/*[name()='Parameter' and @key='Depotnummer']");
                if (search_map.containsKey(depot_number)) {
                    Transfer_depot ima_transfer = (Transfer_depot) Managed_document.load(search_map.get(depot_number));
                    XML_element xml_root = ima_transfer.xml_root_element();
                    XML_element contract_node = ima_transfer.xpath_elem("/*/Contract");
                    XML_element person_node = ima_transfer.xpath_elem("/*/Person");
                    // Each old child is removed only if present, so a Transfer missing one of them
                    // is still updated.
                    if (contract_node != null) {
                        contract_node.remove();
                    }
                    if (person_node != null) {
                        person_node.remove();
                    }
                    xml_root.append_child(person);
                    xml_root.append_child(contract);
                    ima_transfer.setChanged();
                    ima_transfer.store(File_line.file_line("Inex_get_all_action"));
                } else {
                    // The new Transfer document is built in memory, serialised and then created
                    // and stored as a managed document.
                    String id = Managed_context.getDefaultContext().getDefaultPersistentStore().createId("Transfer").absolute_id();
                    XmlDocument xml_doc = Xml.createDocument(Xml.DocumentType.JAXP_TREE);
                    XML_element xml_root = xml_doc.append_element("Transfer");
                    xml_root.attr_val("id", id);
                    xml_root.append_child("<Type>" + type.code() + "</Type>");
                    xml_root.append_child("<TypeDesc>" + type.description() + "</TypeDesc>");
                    //check if there is already a flag
                    if (xml_root.xpath_elem("/*/Ignore") == null) {
                        // A new Transfer starts with Ignore set to false.
                        xml_root.append_child("<Ignore>false</Ignore>");
                    }
                    xml_root.append_child(person);
                    xml_root.append_child(contract);
                    Managed_document ima_transfer = Managed_document.create(new StringReader(xml_root.serialize()));
                    ima_transfer.setChanged();
                    ima_transfer.store(File_line.file_line("Inex_get_all_action"));
                }
            }

            /** Advances lastSync and marks the main view changed. */
            private void mark_synced() throws Throwable {
                // Written before the main view is marked changed; a failure while loading the view
                // therefore still leaves lastSync advanced.
                depot_memento.putString("lastSync", date_format.format(new Date()));
                // main_view_id comes from the action parameters and must name an
                // Inex_depot_main_view, otherwise the cast fails.
                Inex_depot_main_view main_view = (Inex_depot_main_view) Managed_document.load(main_view_id);
                main_view.setChanged();
            }

            // Empties the nine depot and customer maps that prepare_maps fills.
            private void clear_maps() {
                search_map_customer_nr.clear();
                search_map_ima_customer_id.clear();
                search_map_customer_nr_to_ima_ids.clear();
                search_map_ima_depot_id.clear();
                search_map_duplets.clear();
                search_map_customer_nr_depotnr_only.clear();
                search_map_depotnr_only_duplets.clear();
                search_map_depotnr_only_ima_customer_id.clear();
                search_map_depotnr_only_ima_depot_id.clear();
            }

            // Requests all partners; each Person gets its Betreuer reference pointed at the
            // current broker id and a Verbindung element "Kunde", then is created, assigned and
            // stored. An error, including an absent broker id from Optional.get, is only logged
            // and that partner is skipped.
            @Deprecated
            private void get_partners() throws Throwable {
                start_progress(0, 0);
                setDescription("Kundendaten werden angefragt");
                String request = message_handler.get_partners_all_request_string("");
                String xml = message_handler.inex_request_message("getPartnersAll", message_handler.header_string(), request);
                XmlDocument xml_data = message_handler.inex_message(xml);
                // Same five-level path as for transfers, but selecting Person elements.
                List partners = xml_data.xpath("/*/*/*/*/*[name()='Person']");
                // The range is only set when partners exist; progress advances only for partners
                // stored without error.
                if (partners.size() > 0) {
                    start_progress(0, partners.size());
                }
                for (XML_node partner : (List<XML_node>) partners) {
                    try {
                        String customer_number = partner.xpath_text("*[name()='Kundennummern']/*[name()='Company']");
                        setDescription("Kunde " + customer_number + " abrufen...");
                        XML_element person = partner.xpath_elem(".");
                        XML_element conn = partner.xpath_elem("*[name()='References']/*[name()='Reference' and @relation='Betreuer']");
                        Managed_document_id id = Preferences.app_preferences().current_broker_id().get();
                        conn.attr_val("id", id.absolute_id());
                        person.append_child("<Verbindung>Kunde</Verbindung>");
                        Managed_document ima_person = Managed_document.create(new StringReader(partner.serialize()));
                        ima_person.assign();
                        ima_person.setChanged();
                        ima_person.store(File_line.file_line("Inex_get_all_action"));
                        increment_progress();
                    } catch (Exception e) {
                        Assert.debug(e);
                    }
                }
            }

            // Requests all depots and creates, assigns and stores each Contract element as a
            // managed document; failures per depot are only logged, and end_progress runs after
            // the loop.
            private void get_depots() throws Throwable {
                start_progress(0, 0);
                setDescription("Depots werden angefragt");
                String request = message_handler.get_depots_all_request_string("");
                String xml = message_handler.inex_request_message("getDepotsAll", message_handler.header_string(), request);
                XmlDocument xml_data = message_handler.inex_message(xml);
                List depots = xml_data.xpath("/*/*/*/*/*[name()='Contract']");
                if (depots.size() > 0) {
                    start_progress(0, depots.size());
                }
                for (XML_node depot : (List<XML_node>) depots) {
                    try {
                        String depot_number = depot.xpath_text("*[name()='Contract']/*[name()='Parameter' and @key='Depotnummer']");
                        setDescription("Depot " + depot_number + " abrufen...");
                        Managed_document m_doc = Managed_document.create(new StringReader(depot.serialize()));
                        m_doc.assign();
                        m_doc.setChanged();
                        m_doc.store(File_line.file_line("Inex_get_all_action"));
                        increment_progress();
                    } catch (Exception e) {
                        Assert.debug(e);
                    }
                }
                end_progress();
            }
        };
        // The task is handed to a progress dialog, and showing it is dispatched to the Swing event
        // thread.
        Progress_dialog dlg = new Progress_dialog((IApplicationWindow) null, true, new Task[]{task});
        Swing.dispatch_to_edt(() -> dlg.show());

        // Returns true whatever the import's outcome; errors surface only through Error_support
        // and the logs.
        return true;
    }
}
