/*
 * Imports remote process trees of Vorgang elements into stored Activity documents and into the
 * Note or Contract documents those activities point to. activity_for(XML_element, Activity) walks
 * the leaf Vorgang nodes, finds or creates each leaf's Activity, then gets or creates its target
 * document through document_for, and pulls remote data and documents into it through update_dom.
 * Links are picked from Links/Link elements by ZielID through link and link_type, and fetched with
 * download_dom. The static IMPORT_TYPE is written by document_for and read afterwards by
 * activity_for, so document_for must run first. update_latest_activity and
 * clear_inactive_activities share the static update_is_running flag, and each does nothing while
 * it is set.
 */
package ima.controller;

import fad.app.error.Error_support;
import fad.util.Assert;
import fad.util.Stopwatch;
import fad.util.StringUtil;
import fad.util.SystemUtil;
import fad.util.io.Files;
import fad.util.io.Streams;

import inex.messaging.Inex_message_handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import galteza.text.Strings;

import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Persistent_store;
import managed_data.XQueryService;
import managed_data.print.IDAPrintException;

import net.evvemex.ima.InexMessageHandlers;
import net.evvemex.ima.gui.action.IMA_printing;
import net.evvemex.ima.gui.action.Merge_action;
import net.evvemex.ima.util.Notification_Service;
import net.evvemex.xml.om.types.Archive_document;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.XmlDocument;

/**
 * Activity documents are keyed by a Vorgangsnummer and carry a Count that known leaves decrease
 * and imports reset, a Root id, an optional RemoteHash and AssetIDs; update_latest_activity and
 * clear_inactive_activities select them by these fields.
 */
public class Activity extends IMA_managed_document {
    /**
     * Configuration that activity_for(String, boolean) uses to create a new Activity when none
     * exists for a Vorgangsnummer.
     */
    static Managed_configuration cfg =
            Managed_configuration.config_by_path("evvemex/ima/activity/1/config.xml");
    private final static short IMPORT_TYPE_CREATED = 0;
    private final static short IMPORT_TYPE_UPDATED = 1;
    /**
     * Holds IMPORT_TYPE_CREATED or IMPORT_TYPE_UPDATED for the most recent document_for call;
     * activity_for reads it right afterwards to word the notification.
     */
    private static short IMPORT_TYPE = 0;

    /**
     * For each selected leaf Vorgang this either counts down an already known activity or imports
     * the leaf once, so calling it again for the same tree only decreases counts. The XPath takes
     * every Vorgang without child Vorgang, plus any Vorgang that links to TYPE_COMPARISON while
     * some ZielID under a child Vorgang differs from it ("and" binds tighter than "or").
     */
    public static void activity_for(XML_element activities_elem, Activity root) throws Managed_exception {

        // get to deep leaf activities
        final List<XML_node> leafs =
                activities_elem.xpath(String.format("//Vorgang[not(Vorgang) or Links/Link/ZielID = '%s' and Vorgang/Links/Link/ZielID != '%s']",
                        INEX_Link.TYPE_COMPARISON, INEX_Link.TYPE_COMPARISON));
        for (XML_node leaf_node : leafs) {
            final XML_element leaf = (XML_element) leaf_node;
            // an already known leaf activity only counts down
            Activity child = activity_for(leaf, false);
            if (child != null) {
                child.decrease_count();
                root.decrease_count();
                continue;
            }

            child = activity_for(leaf, true);

            // The Root id is what update_latest_activity's query follows from child activities
            // back to their root.
            child.set("Root", root.id().absolute_id());
            // The customer reference is copied only when the root's first Kunde relation really is
            // a Customer; otherwise the child has none.
            if (root.relation_first("Kunde") instanceof Customer) {
                child.add_reference("Kunde", root.relation_first("Kunde").id().absolute_id());
            }
            child.set_value("/*/Name", leaf.xpath_text("Name"));
            child.set_value("/*/Datum", leaf.xpath_text("Datum"));

            child.store(File_line.file_line("store activity"));

            // walk up to the nearest ancestor Vorgang that already has an activity
            XML_node parent_node = null;
            Activity parent = null;
            // Starts at the leaf's parent and climbs one node per pass until an ancestor element
            // has an existing Activity; reaching a non-element node ends the search with both
            // parent_node and parent null.
            do {
                parent_node = parent_node != null
                        ? parent_node.parent()
                        : leaf.parent();
                if (!(parent_node instanceof XML_element)) {
                    parent_node = null;
                    break;
                }
                parent = activity_for((XML_element) parent_node, false);
            } while (parent == null);

            // Yields the parent's existing Objekt when both link types match, a new Note or
            // Contract otherwise, or null when the leaf has no such link, in which case nothing
            // below runs.
            Managed_document managed_document = document_for(leaf, parent_node, parent);
            if (managed_document != null) {
                child.add_reference("Objekt", managed_document.id().absolute_id());
                // Maps remote asset ids to local ids from the parent's AssetIDs, skipping entries
                // whose local document existingDocument cannot find; for a repeated remote id the
                // first local id is kept.
                final Map<String, String> active_assets = new HashMap<>();
                if (parent != null) for (XML_node asset_id : parent.xpath("/*/AssetIDs/ID")) {
                    String active_remote_asset_id = asset_id.xpath_text("@remote");
                    String active_local_asset_id = asset_id.xpath_text("@local");
                    if (null == existingDocument(active_local_asset_id)) continue;
                    active_assets.putIfAbsent(active_remote_asset_id, active_local_asset_id);
                }
                // Assets are merged only when update_dom actually imported remote data, i.e. when
                // the hash was new or changed.
                if (update_dom(managed_document, leaf, child, parent)) {
                    Merge_action.merge_activity_assets(managed_document, child, active_assets);
                }
                managed_document.setChanged();
                managed_document.store(File_line.file_line("Store Deep Link " + managed_document.entityName()));
                // Storing the child here also persists the RemoteHash that update_dom set on it
                // without storing.
                child.setChanged();
                child.store(File_line.file_line("store child activity"));
                // A successful import sets the root's Count back to "10" and stores it.
                root.reset_count();
                // The title depends on the entity name ("Note" versus anything else); the message
                // depends on IMPORT_TYPE from this iteration's document_for call.
                String title = (managed_document.entityName().equals("Note") ? "Vergleich" : "Antrag") + " importiert";
                String msg = managed_document.description() + " wurde " + ((IMPORT_TYPE == IMPORT_TYPE_CREATED) ? "erstellt" : "aktualisiert");
                Notification_Service notification = new Notification_Service(title, msg);
                notification.set_ima_url("cmd_open", "id", managed_document.id().absolute_id());
                notification.execute();
            }

        }
    }

    /**
     * Count is kept as text; "3" becomes "2" and is stored, "0" returns without storing, and text
     * that is not an integer makes parseInt throw NumberFormatException.
     */
    public void decrease_count() throws Managed_exception {
        final String cnt = get("Count", true).toString();
        if (cnt.equals("0")) return;
        set_value("/*/Count", String.valueOf(Integer.parseInt(cnt) - 1));
        setChanged();
        store(File_line.file_line("decrease activity count"));
    }

    public void reset_count() throws Managed_exception {
        set("Count", "10");
        setChanged();
        store(File_line.file_line("reset activity count"));
    }

    /**
     * Creates and stores a rich Note from the remote note configuration, referencing the Sparte
     * named in the Vorgang (if any) and the root's Customer; the customer is then reloaded, marked
     * changed and transformed.
     */
    private static Managed_document create_note_for(XML_element child, Activity root) throws Managed_exception {
        final Managed_context context = Managed_context.getDefaultContext();
        final Persistent_store store = context.getDefaultPersistentStore();
        Insurance_type sub = null;
        // An empty or missing Sparte leaves sub null, so no Sparte reference is added; a non-empty
        // one must load as an Insurance_type or the cast fails.
        String subRef = Strings.nullToEmpty(child.xpath_text("Sparte"));
        if (!subRef.isEmpty()) {
            sub = (Insurance_type) Managed_document.load(subRef);
        }
        Managed_document doc =
                store.create(Managed_configuration.config_by_path("evvemex/ima/note/beratung/remote/1/config.xml"));
        doc.turn_into(Managed_document.StateType.RICH);
        doc.assign(context);
        Customer kunde = null;
        if (root != null && root.relation_first("Kunde") instanceof Customer) {
            kunde = ((Customer) root.relation_first("Kunde"));
            doc.add_reference("Kunde", kunde.id().toString());
        }
        if (sub != null) {
            doc.add_reference("Sparte", sub.id().toString());
        }
        doc.set_value("/*/Name", child.xpath_text("Name"));
        doc.store(File_line.file_line("store document for activity"));
        if (kunde != null) {
            final Managed_document customer = Managed_document.load(kunde.id());
            customer.setChanged();
            customer.transform(true);
        }
        return doc;
    }

    /**
     * Same steps as create_note_for but with the remote contract configuration and without
     * transforming the customer afterwards.
     */
    private static Managed_document create_contract_for(XML_element child, Activity root) throws Managed_exception {
        final Managed_context context = Managed_context.getDefaultContext();
        final Persistent_store store = context.getDefaultPersistentStore();
        Insurance_type sub = null;
        String subRef = Strings.nullToEmpty(child.xpath_text("Sparte"));
        if (!subRef.isEmpty()) {
            sub = (Insurance_type) Managed_document.load(subRef);
        }
        Managed_document doc =
                store.create(Managed_configuration.config_by_path("evvemex/ima/contract/remote/1/config.xml"));
        doc.turn_into(Managed_document.StateType.RICH);
        doc.assign(context);
        if (root != null && root.relation_first("Kunde") instanceof Customer) {
            doc.add_reference("Kunde", ((Customer) root.relation_first("Kunde")).id().toString());
        }
        if (sub != null) {
            doc.add_reference("Sparte", sub.id().toString());
        }
        doc.set_value("/*/Name", child.xpath_text("Name"));
        doc.store(File_line.file_line("store document for activity"));
        return doc;
    }

    /**
     * Example: if child and parent both link to TYPE_CONTRACT and parent_activity exists, the
     * parent's Objekt is reused and IMPORT_TYPE becomes UPDATED; if the parent has no matching
     * link, the types differ, or there is no parent activity, a new document is created and
     * IMPORT_TYPE is CREATED.
     */
    private static Managed_document document_for(XML_element child, XML_node parent, Activity parent_activity) throws Managed_exception {
        final String child_link_type = link_type(child, INEX_Link.TYPE_COMPARISON, INEX_Link.TYPE_CONTRACT);
        final String parent_link_type = link_type(parent, INEX_Link.TYPE_COMPARISON, INEX_Link.TYPE_CONTRACT);
        Managed_document doc;
        if (parent_link_type.isEmpty() || !parent_link_type.equals(child_link_type) || parent_activity == null) {
            doc = null;
        } else {
            doc = parent_activity.relation_first("Objekt");
        }
        // A parent activity without an Objekt relation also counts as CREATED, because doc is
        // still null here.
        IMPORT_TYPE = doc == null ? IMPORT_TYPE_CREATED : IMPORT_TYPE_UPDATED;
        if (doc == null) {
            INEX_Link link_info = link(child, INEX_Link.TYPE_COMPARISON, INEX_Link.TYPE_CONTRACT);
            // Without a comparison or contract link on the child, null is returned and IMPORT_TYPE
            // stays CREATED.
            if (link_info == null) {
                return doc;
            }

            // link only returns a Link whose ZielID matches one of the two requested types, so one
            // of these branches picks the document kind.
            if (INEX_Link.TYPE_COMPARISON.equals(link_info.id)) {
                doc = create_note_for(child, parent_activity);
            } else if (INEX_Link.TYPE_CONTRACT.equals(link_info.id)) {
                doc = create_contract_for(child, parent_activity);
            }
        }

        if (doc != null) {
            doc.turn_into(Managed_document.StateType.RICH);
            if (IMPORT_TYPE == IMPORT_TYPE_CREATED) {
                // Only newly created documents get the deeplink flag; reused ones keep whatever
                // they had.
                doc.set_value("/*/@deeplink", "true");
            }
        }

        return doc;
    }

    /**
     * Deep linking of {Note, Contract} document - Remote Import of the deep link data and its documents.
     *
     * @param document The INEX Note/Contract document.
     * @param leaf     The active leaf INEX note/contract Vorgang.
     * @param leafa    The leaf IMA activity document.
     * @param parenta  The parent IMA activity document.
     * @return whether the remote data differed from the known hash and was imported
     */
    private static boolean update_dom(Managed_document document, XML_element leaf, Activity leafa, Activity parenta) {
        // vorgangsnummer throws IllegalArgumentException when the leaf has none; that exception is
        // not among those caught below and reaches the caller.
        String vorgangsnummer = vorgangsnummer(leaf);
        boolean is_updated = false;
        INEX_Link link = link(leaf, INEX_Link.TYPE_DATA);
        if (link == null)
            return is_updated;

        try {
            XmlDocument downloaded_dom = download_dom(link);
            if (downloaded_dom == null) {
                return is_updated;
            }
            final XML_element data = downloaded_dom.xpath_elem("/Daten/*");
            String hash = data.xpath_text("@hash");
            // With no parent activity or no stored parent hash, compare_hash is empty and the data
            // is always imported; e.g. a parent RemoteHash "abc" and a downloaded hash "abc" give
            // false and skip the whole import.
            String compare_hash = parenta == null ? "" : Strings.nullToEmpty(parenta.xpath_text("/*/RemoteHash"));
            is_updated = compare_hash.isEmpty() || !hash.equals(compare_hash);
            if (is_updated) {
                final Map<String, Object> params = new HashMap<>();
                params.put("remote", data);
                // The downloaded element reaches the document's transform as the "remote"
                // parameter.
                document.transform(true, params);
                document.store(File_line.file_line("Deep Link Initial Store"));
                // create pre-contracts and pre-damages from the imported data
                create_precontracts_and_predamages(document);
                // Passing the Vorgangsnummer makes download_dom save the documents response to the
                // temp directory before parsing it.
                XmlDocument documents_dom = download_dom(link(leaf, INEX_Link.TYPE_DOCUMENTS), vorgangsnummer);
                XML_element documents = documents_dom == null ? null : documents_dom.getRootElement();
                if (documents != null && documents.has_child_nodes()) {
                    final Managed_context context = Managed_context.getDefaultContext();
                    final Persistent_store store = context.getDefaultPersistentStore();
                    final XML_element root = document.xml_root_element();
                    final XML_element document_ids_elem = root.emplace_element("Documents");
                    for (XML_element document_elem : documents.child_elements()) {
                        final String name = document_elem.xpath_text("Name");
                        // The entry key is the decimal hashCode of the document name, possibly
                        // negative; each element needs a Name, since a null name fails here, and
                        // names with equal hash codes share one entry.
                        final String prefix = String.valueOf(name.hashCode());
                        final String name_id = "inex:".concat(vorgangsnummer).concat(":").concat(prefix);
                        IMA_printing impl = new IMA_printing(name_id, name, document);
                        impl.print();

                        // look up the printed archive documents and register them in the document
                        final String query = "for $d in collection('ima/Document')/Document[References/Reference[@relation = 'Source' and @id = '" +
                                document.id().absolute_id() + "']][Source = '" + name.replace("'", "''") + "'] return $d";
                        if (store instanceof XQueryService) {
                            for (final XML_element doc_ref_elem : (List<XML_element>) (List) ((XQueryService) store).queryDocuments(query)) {
                                final String id = doc_ref_elem.attr_val("id");
                                final Archive_document archive_document = (Archive_document) Managed_document.load(id);
                                // An existing entry with the same id is reused, so repeated
                                // imports overwrite its attributes; when several archive documents
                                // match one name, the last one's attributes remain.
                                XML_element document_id_elem = document_ids_elem.xpath_elem("Document[@id = '" + prefix + "']");
                                if (document_id_elem == null) {
                                    document_id_elem = document_ids_elem.append_element("Document");
                                }
                                document_id_elem.attr_val("id", prefix);
                                document_id_elem.attr_val("seal", "false");
                                document_id_elem.attr_val("showPreConditions", "false");
                                // The source points to the archive document's id together with its
                                // latest revision number at this moment.
                                document_id_elem.attr_val("source", String.format("revision:document=%s:version=%d", id, archive_document.getLatestRevisionNumber()));
                                document_id_elem.attr_val("name", name);
                                try {
                                    archive_document.setRelatedDocument("Objekt", document);
                                    archive_document.store(File_line.file_line("Activity"));
                                } catch (Exception ex) {
                                    Assert.debug(ex);
                                }
                            }
                        }
                    }
                }
            }

            // The leaf gets the downloaded hash even when nothing was imported; it is not stored
            // here, the caller stores the child activity.
            leafa.set_value("/*/RemoteHash", hash);
        } catch (IOException | Managed_exception | IDAPrintException e) {
            Assert.debug(e);
        }
        return is_updated;
    }

    private static void create_precontracts_and_predamages(Managed_document document) {
        String customer_path = "References/Reference[@relation = 'Kunde']/@id";
        String customer_id = Strings.nullToEmpty(document.xpath_text(customer_path));
        List<XML_node> precontracts_and_predamages_nodes = document.xpath("Temp/*/(Contract|Damage)[not(@id)]");

        // Nothing is created unless the customer reference starts with "/db/ima" and at least one
        // such element exists.
        if (!customer_id.startsWith("/db/ima") || precontracts_and_predamages_nodes.isEmpty()) return;

        final Managed_context context = Managed_context.getDefaultContext();
        final Persistent_store store = context.getDefaultPersistentStore();
        String doc_id;
        Managed_document persistent_doc;
        for (XML_node node : precontracts_and_predamages_nodes) {
            try {
                XML_element precontract_or_predamage = (XML_element) node.copy();
                // A fresh id is requested from the store for the element's local name (Contract or
                // Damage) and written into the copy before it is parsed into a document.
                doc_id = store.createId(precontract_or_predamage.getLocalName()).absolute_id();
                precontract_or_predamage.attr_val("id", doc_id);
                persistent_doc = Managed_document.create(new StringReader(precontract_or_predamage.serialize()));
                persistent_doc.add_reference("Kunde", customer_id);
                if (persistent_doc.entityName().equals("Contract")) {
                    // Pre-contracts also take the Anbieter and Sparte references of the source
                    // document and a Parameter entry keyed Beginn holding their own Beginn text.
                    persistent_doc.add_reference("Anbieter", document.xpath_text("References/Reference[@relation = 'Anbieter']/@id"));
                    persistent_doc.add_reference("Sparte", document.xpath_text("References/Reference[@relation = 'Sparte']/@id"));
                    XML_element link = persistent_doc.xml_root_element().append_element("Contract").append_element("Parameter");
                    link.attr_val("key", "Beginn");
                    link.setText(persistent_doc.xpath_text("Beginn"));
                }
                persistent_doc.setChanged(true);
                persistent_doc.store(File_line.file_line("Stored Pre-" + persistent_doc.entityName() + " with Deep Link Import"));
            } catch (Managed_exception e) {
                Error_support.report(e);
            }
        }
    }

    /**
     * Fields filled by link from one Links/Link element; the TYPE_ constants are the ZielID values
     * that link and link_type match against.
     */
    public static class INEX_Link {
        public static String TYPE_COMPARISON = "050";
        public static String TYPE_CONTRACT = "051";
        public static String TYPE_ACTIVITY = "052";
        public static String TYPE_DATA = "053";
        public static String TYPE_DOCUMENTS = "054";

        public String id;
        public String nr;
        public String description;
        public String provider_id;
        public String provider_name;

        public String class_name;
        public String class_id;

        public String url;
        public String name;
    }

    /**
     * The requested types are joined with commas and placed into the parenthesised sequence of the
     * predicate, so the first Link matching any of them is taken.
     */
    static INEX_Link link(XML_element response, String... link_types) {
        String prefix = StringUtil.implode(link_types, ",");

        String x_path = "Links/Link[ZielID = (%s)][1]";

        // For a root with the inex namespace prefix, the search covers the whole document instead
        // of direct Links children.
        if ("inex".equals(response.getNamespacePrefix())) {/* inex messages carry the links deeper in the document */
            x_path = "//Link[ZielID = (%s)][1]";
        }

        final XML_element link = response.xpath_elem(String.format(x_path, prefix));
        if (link != null) {
            final INEX_Link result = new INEX_Link();

            result.url = link.xpath_text("URL");
            // A Link without URL is treated as no link, so callers see null as if nothing had
            // matched.
            if (result.url == null) {
                return null;
            }
            result.description = link.xpath_text("Beschreibung");

            result.provider_id = link.xpath_text("Provider");
            result.provider_name = link.xpath_text("Provider/@name");

            result.id = link.xpath_text("ZielID");
            result.name = link.xpath_text("ZielID/@name");

            return result;
        }

        return null;
    }

    /**
     * Uses the same Link selection as link but returns only the ZielID text; a null node or no
     * match gives "", which document_for treats as having no link type.
     */
    static String link_type(XML_node response, String... link_types) {
        final String result = "";
        if (response == null) {
            return result;
        }
        String prefix = StringUtil.implode(link_types, ",");

        String x_path = "Links/Link[ZielID = (%s)][1]/ZielID";

        if ("inex".equals(response.getNamespacePrefix())) {/* inex messages carry the links deeper in the document */
            x_path = "//Link[ZielID = (%s)][1]/ZielID";
        }

        return Strings.nullToEmpty(response.xpath_text(String.format(x_path, prefix)));
    }

    // prefers the number of a getLinks response, falls back to the Vorgang's own number
    static String vorgangsnummer(XML_element vorgang) {
        String path = "/inex:Message/inex:Body/inex:getLinksResponse/inex:Response/inex:Vorgangsnummer";
        String vorgangsnummer = vorgang.xpath_text(path);
        // Both lookups must fail for the exception; an empty string counts as missing.
        if (!Strings.isNullOrEmpty(vorgangsnummer)) return vorgangsnummer;
        path = "Nummer";
        vorgangsnummer = vorgang.xpath_text(path);
        if (!Strings.isNullOrEmpty(vorgangsnummer)) return vorgangsnummer;
        throw new IllegalArgumentException("no Vorgangsnummer available");
    }

    /**
     * The activity key is the Vorgangsnummer of the Vorgang, taken from a getLinks response number
     * if present, else from Nummer.
     */
    public static Activity activity_for(XML_element vorgang, boolean create_if_not_exists) {
        return Activity.activity_for(vorgangsnummer(vorgang), create_if_not_exists);
    }

    public static Activity activity_for(String vorgangsnummer, boolean create_if_not_exists) {
        // The id is built from the "Activity" type and the Vorgangsnummer, so each number maps to
        // at most one Activity in the default store.
        final Managed_document_id document_id = new Managed_document_id("Activity", "", vorgangsnummer);
        Activity document = null;
        final Managed_context context = Managed_context.getDefaultContext();
        final Persistent_store store = context.getDefaultPersistentStore();
        document_id.setPersistentStore(store);
        try {
            // With create_if_not_exists false an unknown number yields null; with true a new
            // Activity is created, made rich, transformed and stored.
            document = (Activity) context.existing(document_id);
            if (document == null && create_if_not_exists) {
                document = (Activity) cfg.create(document_id);
                document.assign(context);
                document.assign(store);
                document.turn_into(Managed_document.StateType.RICH);
                document.setChanged();
                document.transform(true);
                document.store(File_line.file_line("new_activity"));
            }
        } catch (Managed_exception e) {
            Error_support.report(e);
        }
        return document;
    }

    /**
     * Download and load Activity (getLinks)/Doc (getDocs) response through INEX interface.
     */
    public static XmlDocument download_dom(INEX_Link link) throws IOException {
        // Without a Vorgangsnummer the response is parsed straight from the stream and nothing is
        // written to disk.
        return download_dom(link, null);
    }

    /**
     * Download and load Activity (getLinks)/Doc (getDocs) response through INEX interface.
     * With a vorgangsnummer the response is saved to the temp directory first. Without a link
     * there is nothing to download: null.
     */
    public static XmlDocument download_dom(INEX_Link link, String vorgangsnummer) throws IOException {
        if (link == null)
            return null;
        final Stopwatch stopwatch = Stopwatch.emplace_started();
        try {
            // The URL must open an HTTPS connection; any other connection type fails this cast
            // with ClassCastException.
            final HttpsURLConnection connection = (HttpsURLConnection) new URL(link.url).openConnection();

            // Any status other than 200 drops the connection and ends with null.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream response = connection.getInputStream()) {
                    XmlDocument query_response;
                    if (vorgangsnummer != null) {
                        // vorgangsnummer_to_file throws IllegalArgumentException for numbers that
                        // would resolve outside the temp directory; the saved file is deleted when
                        // the JVM exits.
                        File file_to_save = vorgangsnummer_to_file(vorgangsnummer);
                        file_to_save.deleteOnExit();
                        try (FileOutputStream output = new FileOutputStream(file_to_save)) {
                            Streams.copy(response, output);
                        }
                        query_response = Xml.load(file_to_save, Xml.DocumentType.TINY_TREE);
                    } else {
                        query_response = Xml.load(response, Xml.DocumentType.TINY_TREE);/* reading inputstream */
                    }
                    return query_response;
                } finally {
                    connection.disconnect();
                }
            }
            connection.disconnect();
        } finally {
            // Every call, including failing ones, logs the link type and the elapsed time.
            SystemUtil.logger.info(String.format("Activity::download_dom(%s) ", link.id) + stopwatch);
        }
        return null;
    }

    /**
     * Temporary file a downloaded response for the given vorgangsnummer is saved to.
     */
    public static File vorgangsnummer_to_file(String vorgangsnummer) {
        final File file = new File(Files.tempDir, vorgangsnummer.concat(".xml"));
        final Path base = new File(Files.tempDir, ".").toPath().toAbsolutePath().normalize();
        final Path target = file.toPath().toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IllegalArgumentException("invalid Vorgangsnummer: " + vorgangsnummer);
        }
        return file;
    }

    /**
     * Set while update_latest_activity or clear_inactive_activities is running; a call that finds
     * it set returns without doing anything.
     */
    private static boolean update_is_running = false;

    public static boolean is_update_running() {
        return update_is_running;
    }

    /**
     * getLinks
     * Query activity through INEX interface by activity's remote
     */
    public static void update_activity(Activity activity) throws Exception {
        final Inex_message_handler imh = InexMessageHandlers.create_live_deeplink_message_handler();
        String uvhd_string = imh.header_string();
        String uvbd_string = imh.get_deeplinks_request_string_by_vorgangsnummer_only(activity, activity.id().document_id());
        final Stopwatch stopwatch2 = Stopwatch.emplace_started();
        String doc_message = imh.inex_request_message("getLinks", uvhd_string, uvbd_string);
        SystemUtil.logger.info("build inex request message " + stopwatch2);
        final Stopwatch stopwatch = Stopwatch.emplace_started();
        XmlDocument wsgetDocs = imh.inex_message(doc_message);
        SystemUtil.logger.info("sending/receiving/parsing inex message " + stopwatch);
        if (wsgetDocs == null) {
            return;
        }
        XmlDocument activity_dom = Activity.download_dom(Activity.link(wsgetDocs.getRootElement(), INEX_Link.TYPE_ACTIVITY));
        if (activity_dom == null) {
            return;
        }
        Activity.activity_for(activity_dom.getRootElement(), activity);
    }


    public static void update_latest_activity() {
        if (!is_update_running()) {
            update_is_running = true;
            try {
                final Managed_context context = Managed_context.getDefaultContext();
                final Persistent_store store = context.getDefaultPersistentStore();
                // Selects activities with Count above "0" that are marked FromIMA or are the Root
                // of another counting child activity, newest lastChange first; Count is compared
                // as text.
                final String query = "let $ca := collection('ima/Activity')/Activity[Count gt '0' and Root ne '']\n" +
                        "for $ra in collection('ima/Activity')/Activity[Count gt '0' and FromIMA eq 'true' or @id = $ca/Root] order by $ra/@lastChange descending return $ra";
                if (store instanceof XQueryService) {
                    for (final XML_element ra : (List<XML_element>) (List) ((XQueryService) store).queryDocuments(query)) {
                        final Activity activity = (Activity) Managed_document.load(ra.attr_val("id"));
                        activity.turn_into(Managed_document.StateType.RICH);
                        update_activity(activity);
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                update_is_running = false;
            }
        }
    }

    public static void clear_inactive_activities() {
        if (!is_update_running()) {
            update_is_running = true;
            try {
                final Managed_context context = Managed_context.getDefaultContext();
                final Persistent_store store = context.getDefaultPersistentStore();
                // Removes activities whose Count is "0" and whose Datum, compared as text, lies
                // before the date fourteen days ago.
                String query =
                        "let $date := xs:string(current-date() - xs:dayTimeDuration('P14D'))\n" +
                                "for $a in collection('ima/Activity')/Activity[Count eq '0' and $date gt Datum]\n" +
                                "return $a";
                if (store instanceof XQueryService) {
                    for (final XML_element result : (List<XML_element>) (List) ((XQueryService) store).queryDocuments(query)) {
                        final Activity activity = (Activity) Managed_document.load(result.attr_val("id"));
                        activity.remove(File_line.file_line("remove inactive activity"));
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                update_is_running = false;
            }
        }
    }
}
