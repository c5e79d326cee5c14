/*
 * Merges several stored documents into one base document, then points every reference to the
 * merged-away documents at the base and deletes them. The action entry point works in one of two
 * ways: it loads the chosen documents and either opens a merge dialog or merges at once when no
 * differences are found, or it runs a background merge of a base id with filler ids. A merge runs
 * the XSL merge template on the base, stores the result through the shared persistent store, then
 * rewrites and deduplicates ids in each referencing document. A filler is removed only after every
 * such document has been stored. For contracts, an asset-assignment stylesheet pairs base and
 * filler assets so matching assets are merged first. Further helpers create new ids and assets
 * from incoming mail or activity data and link new persons to a customer.
 */
package net.evvemex.ima.gui.action;

import fad.app.IApplicationWindow;
import fad.app.IView;
import fad.app.error.Error_support;
import fad.app.impl.Application;
import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.task.Task_base;
import fad.xml.dom.XSL_transformer;

import fusion.lang.Strings;

import ima.controller.Activity;
import ima.controller.Insurance_base;
import ima.controller.Mail_incoming;

import java.awt.Component;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.transform.dom.DOMResult;

import managed_data.File_line;
import managed_data.Invalid_document_id_error;
import managed_data.Managed_configuration;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_stylesheet;
import managed_data.XMLDB_persistent_store;

import net.evvemex.ida.gui.Managed_app_view;
import net.evvemex.ida.gui.action.Open_action;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.XmlDocument;

public class Merge_action extends Swing_action_base {

	/**
	 * Sparte reference ids for which a changed 'Halter' in a single-asset merge is also written to
	 * the referenced 'Objekt' document.
	 */
	public static final List<String> KFZ_CLASSES = Arrays.asList(
			"/db/ima/Class/KFZ.xml",
			"/db/ima/Class/Lieferwagen.xml",
			"/db/ima/Class/Kraftrad.xml"
	);
	/**
	 * Resolved once when the class loads; every store call and the existence check in
	 * create_new_asset_ids go through this instance.
	 */
	private final static XMLDB_persistent_store db = (XMLDB_persistent_store) Managed_context.getDefaultContext().
			getDefaultPersistentStore();
	/**
	 * Filled from getParameters() on each execution and read later by the background task in
	 * doExecute.
	 */
	Map<Object, Object> action_params = new HashMap<>();

	public Merge_action()
	{
		setActionCommand("cmd_merge");
	}

	/**
	 * A non-empty "type" selects the multi-document path: the ';'-separated "ids" are loaded and
	 * passed to start_merge_docs. Otherwise "filler_ids" are merged into "base_id" inside a
	 * progress dialog. Returns false when both keys are empty or any id fails to load.
	 */
	@Override
	protected boolean doExecute() {
		action_params.putAll(getParameters());
		String base_id = Strings.nullToEmpty(action_params.get("base_id"));
		String type = Strings.nullToEmpty(action_params.get("type"));
		if (base_id.isEmpty() && type.isEmpty()) return false;
		if (!type.isEmpty()) {
			List ids = Arrays.asList(action_params.get("ids").toString().split(";"));
			List<Managed_document> documents = new ArrayList<>();
			try {
				for (String id : (List<String>) ids) {
					documents.add(Managed_document.load(id));
				}
			} catch (Exception e) {
				return false;
			}
			// Passes the action's current parameters rather than action_params; set_merge_params
			// adds its keys to that map.
			Merge_action.start_merge_docs(getParameters(), documents, type);
			return true;
		}
		Task_base task = new Task_base() {
			@Override
			protected void asyncExecution() throws Throwable {
				caption("Zusammenführen...");
				start_progress();
				List filler_ids = Arrays.asList(action_params.get("filler_ids").toString().split(";"));
				// May be absent. Null counts as permission to write; see the write_merge rule in
				// the Object overload.
				Object allow_merge = action_params.get("allow_merge");
				merge_docs(base_id, filler_ids, allow_merge);
				end_progress();
				// The active view is closed only if merge_docs returned without throwing; a throw
				// skips end_progress and the close.
				IApplicationWindow appWindow = Application.getWindowManager().getAppWindow((Component) action_params.get("__window_source__"));
				IView activeView = appWindow.getPage().getActiveView();
				appWindow.getPage().close(activeView);
			}
		};
		Progress_dialog dialog = new Progress_dialog(task);
		dialog.show();
		return true;
	}

	/**
	 * Overload without allow_merge, which means write enabled. It reports any failure through
	 * Error_support instead of throwing, so callers such as merge_assignments continue with the
	 * next assignment.
	 */
	public static void merge_docs(String base_id, List<String> filler_ids) {
		try {
			merge_docs(base_id, filler_ids, null);
		}
		catch (Throwable t) {
			Error_support.report(t);
		}

	}

	/**
	 * Loads the base and every filler by id before any merging, so one bad id throws before
	 * anything is written.
	 */
	public static void merge_docs(String base_id, List<String> filler_ids, Object allow_merge) throws Throwable {
		Managed_document managed_document = Managed_document.load(base_id);
		List<Managed_document> filler_documents = new ArrayList<>();
		for (String filler_id : filler_ids) {
			filler_documents.add(Managed_document.load(filler_id));
		}
		managed_document.load_xml_root();
		for (Managed_document filler_document : filler_documents) {
			filler_document.load_xml_root();
		}
		merge_docs(managed_document, filler_documents, allow_merge);
	}

	/**
	 * write_merge is true when allow_merge is null or its string parses as true. Assets are
	 * assigned only when the base is a "Contract" and writing is enabled. Example: allow_merge
	 * "false" gives write_merge false and no assignment; for a Contract base this also skips
	 * reference rewriting.
	 */
	public static void merge_docs(Managed_document managed_document, List<Managed_document> filler_documents, Object allow_merge) throws Throwable {
		managed_document.load_xml_root();
		for (Managed_document filler_document : filler_documents) {
			filler_document.load_xml_root();
		}
		// Boolean.parseBoolean accepts "true" in any letter case; any other text, for example
		// "yes", gives false.
		boolean write_merge = allow_merge == null || Boolean.parseBoolean(allow_merge.toString());

		merge_docs(managed_document, filler_documents, (managed_document.entityName().equals("Contract") && write_merge), write_merge);
	}

	/**
	 * For a "Damage" base, first merges the contracts that the base and fillers reference under
	 * 'Vertrag'. The first contract found becomes the base of that nested merge, and contracts
	 * with a different absolute id become its fillers. After that come the optional asset
	 * assignment and the final write and reference rewrite.
	 */
	public static void merge_docs(Managed_document managed_document, List<Managed_document> filler_documents, boolean assign_assets, boolean write_merge) throws Throwable {
		if (managed_document.entityName().equals("Damage")) {
			String s = galteza.text.Strings.nullToEmpty(managed_document.xpath_text("References/Reference[@relation = 'Vertrag']/@id"));
			// Without its own contract reference, the base takes the first filler contract found
			// in the loop below.
			Managed_document contract = (s.isEmpty() ? null : Managed_document.load(s));
			List<Managed_document> contracts = new ArrayList<>();
			for (Managed_document filler_document : filler_documents) {
				s = galteza.text.Strings.nullToEmpty(filler_document.xpath_text("References/Reference[@relation = 'Vertrag']/@id"));
				if (s.isEmpty()) continue;
				if (contract == null) contract = Managed_document.load(s);
				else {
					Managed_document filler_contract = Managed_document.load(s);
					// Compared by absolute id, so different spellings of the same contract id are
					// not merged into themselves.
					if (!filler_contract.id().absolute_id().equals(contract.id().absolute_id())) contracts.add(filler_contract);
				}
			}
			if (!contracts.isEmpty()) {
				// The base contract is added only so its Sparte counts in the check below, and it
				// is removed again before the nested merge.
				contracts.add(contract);
				// True when at most one distinct non-empty Sparte id exists. Example: Sparte ids
				// X, X and "" leave {X}, giving true. X and Y give false, and the nested call then
				// gets allow_merge false. For a Contract base that means no write and no reference
				// rewrite, so the contracts stay separate.
				boolean samesparte = (contracts.stream().map(managed_document1 -> managed_document1.xpath_text("References/Reference[@relation = 'Sparte']/@id")).distinct()
						.filter(s2 -> !s2.isEmpty()).count() <= 1);
				contracts.remove(contract);
				merge_docs(contract, contracts, samesparte);
			}
		}
		List<String> assignments = new ArrayList<>();
		// Without asset assignment the list stays empty, and the template gets no new references.
		if (assign_assets) assignments = assign_assets(managed_document, filler_documents);
		merge_docs(managed_document, filler_documents, assignments, write_merge);
	}

	/**
	 * With write enabled, runs the merge template with the fillers and assignments as parameters,
	 * replaces the base root and stores the serialized result. A failed store is reported and
	 * returns before any reference is rewritten. Without write, a Contract base is left untouched,
	 * but other entity types still have their references rewritten and their fillers removed.
	 */
	public static void merge_docs(Managed_document managed_document, List<Managed_document> filler_documents, List<String> assignments, boolean write) {
		if (write) {
			Map params = new HashMap();
			params.put("filler_assets", filler_documents);
			params.put("new_references", assignments);
			XmlDocument merge = managed_document.transform(new Managed_stylesheet("evvemex/ima/app/merge/1.1/merge_template.xsl"), managed_document.getURIResolver(),
					managed_document.getOutputResolver(), params);
			managed_document.xml_root_element(merge.getRootElement());
			managed_document.setChanged();
			try {
				db.store_xml_string(managed_document.id(), merge.serialize(), File_line.file_line(managed_document.getEntityDescription().getName() + " zusammenführen"));
			} catch (Managed_exception e) {
				Error_support.report(e);
				return;
			}
		}
		if (!managed_document.entityName().equals("Contract") || write) replace_referencing_ids(managed_document.id().absolute_id(), filler_documents);
	}

	/**
	 * Single-asset merge with no extra references.
	 */
	public static void merge_docs(XML_element new_asset, Managed_document old_asset) {
		merge_docs(new_asset, old_asset, null);
	}

	/**
	 * Merges one asset element, for example from mail or activity data, into a stored asset using
	 * the merge template in is_inex mode. new_references is flattened to "key|value" strings; for
	 * example the entry a→b becomes "a|b". The Objekt document's Halter is updated before the
	 * merged asset itself is stored.
	 */
	public static void merge_docs(XML_element new_asset, Managed_document old_asset, HashMap<String, String> new_references) {
		old_asset.load_xml_root();
		List<String> new_ref_list = new ArrayList<>();
		if (new_references != null)
			for (Map.Entry<String, String> entry : new_references.entrySet()) {
				new_ref_list.add(String.format("%s|%s", entry.getKey(), entry.getValue()));
			}
		Map params = new HashMap();
		params.put("base_asset", new_asset);
		params.put("filler_assets", old_asset);
		params.put("new_references", new_ref_list);
		params.put("is_inex", true);
		XmlDocument merge = old_asset.transform(new Managed_stylesheet("evvemex/ima/app/merge/1.1/merge_template.xsl"),
				old_asset.getURIResolver(), old_asset.getOutputResolver(), params);
		String xpath_halter = "/Contract/References/Reference[@relation = 'Halter']/@id";
		String old_halter = galteza.text.Strings.nullToEmpty(old_asset.xpath_text(xpath_halter));
		String new_halter = galteza.text.Strings.nullToEmpty(merge.xpath_text(xpath_halter));
		// Applies only when the merged Halter is non-empty, differs from the stored one, and the
		// stored asset's Sparte id is in KFZ_CLASSES.
		if (!new_halter.isEmpty() && !(new_halter.equals(old_halter)) && KFZ_CLASSES.contains(old_asset.xpath_text("/Contract/References/Reference[@relation = 'Sparte']/@id"))) {
			String kunde = merge.xpath_text("/Contract/References/Reference[@relation = 'Kunde']/@id");
			// Excludes the Kunde id, so a reference that is both customer and Objekt is not the
			// one chosen.
			String object = merge.xpath_text("/Contract/References/Reference[@id != '" + kunde + "' and @relation = 'Objekt']/@id");
			try {
				String halter = merge.xpath_text("/Contract/References/Reference[@relation = 'Halter']/@id");
				Managed_document objektdoc = Managed_document.load(object);
				objektdoc.remove_reference("Halter");
				objektdoc.add_reference("Halter", halter);
				db.store_xml_string(objektdoc.id(), objektdoc.toXml(), File_line.file_line(old_asset.getEntityDescription().getName() + " zusammenführen"));
			} catch (Managed_exception e) {
				Error_support.report(e);
			}
		}
		// The in-memory document takes the merged root before storing, so later reads in this
		// session see the merged data.
		old_asset.xml_root_element(merge.getRootElement());
		old_asset.setChanged();
		try {
			db.store_xml_string(old_asset.id(), merge.serialize(), File_line.file_line(old_asset.getEntityDescription().getName() + " zusammenführen"));
		} catch (Managed_exception e) {
			Error_support.report(e);
		}
	}

	/**
	 * For each old document, rewrites every referencing document to use absolute_id instead of the
	 * old id and then deletes the old document. If the referencing lookup fails, that old document
	 * is skipped and kept. A single failed store also keeps it, while the other referencing
	 * documents are still processed.
	 */
	public static void replace_referencing_ids(String absolute_id, List<Managed_document> old_assets) {
		/* Verweise in allen referenzierenden Dokumenten ersetzen */
		for (Managed_document managed_document : old_assets) {
			String old_id = managed_document.id().absolute_id();
			List<Managed_document> referencing = new ArrayList<>();
			try {
				referencing = managed_document.referencing();
			} catch (Managed_exception e) {
				Error_support.report(e);
				continue;
			}
			boolean all_stored = true;
			for (Managed_document referencing_doc : referencing) {
				String referring_absolute_id = referencing_doc.id().absolute_id();
				// Any 'Temp' child is dropped, and for Insurance_base documents also 'Assets',
				// before the document is stored.
				XML_element element = referencing_doc.xpath_elem("Temp");
				if (element != null) element.remove();
				if (referencing_doc instanceof Insurance_base) {
					XML_element assets_elem = referencing_doc.xpath_elem("Assets");
					if (assets_elem != null) assets_elem.remove();
				}
				replace_id(referencing_doc.xml_root_element(), old_id, absolute_id);
				List<XML_node> references_list = referencing_doc.xpath("References/Reference");
				List<XML_node> deduped_list = deduplicate_references(references_list, referring_absolute_id);
				// References are rebuilt only when deduplication dropped something; the rebuilt
				// list keeps the first occurrence of each pair in its original order.
				if (deduped_list.size() != references_list.size()) {
					XML_element references = referencing_doc.xpath_elem("References");
					references.child_elements().forEach(XML_element::remove);
					deduped_list.forEach(n -> references.append_child(n));
				}
				referencing_doc.setChanged(true);
				try {
					db.store_xml_string(referencing_doc.id(), referencing_doc.toXml(), File_line.file_line(managed_document.getEntityDescription().
							getName() + " zusammenführen"));
					// Deregistered only after a successful store; on failure the document stays
					// registered and all_stored turns false.
					Managed_context.getDefaultContext().deregister(referencing_doc.id());
				} catch (Managed_exception e) {
					Error_support.report(e);
					all_stored = false;
				}
			}
			if (all_stored) {
				try {
					// Released before removal; any failure in either step is reported and the loop
					// goes on with the next old document.
					managed_document.release();
					managed_document.remove(File_line.file_line(managed_document.getEntityDescription().getName() + " zusammenführen"));
				} catch (Exception e) {
					Error_support.report(e);
				}
			}
		}
	}

	/**
	 * Mail variant: wraps the mail in a one-element list, runs the assignment in is_inex mode and
	 * returns the old-to-new id map from merge_assignments.
	 */
	public static HashMap<String, String> assign_assets(Managed_document base_contract, Mail_incoming mail, String customer_id) {
		List<Managed_document> mails = new ArrayList<>();
		mails.add(mail);
		XmlDocument mappings = assign_assets(base_contract, mails, true);
		return merge_assignments(mappings, mail, customer_id);
	}

	/**
	 * Contract variant: returns the remaining filler ids, which become the merge template's
	 * new_references.
	 */
	public static List<String> assign_assets(Managed_document base_contract, List<Managed_document> filler_contracts) {
		XmlDocument mappings = assign_assets(base_contract, filler_contracts, false);
		return merge_assignments(mappings);
	}

	/**
	 * Loads all roots and runs the assignment stylesheet. The returned document is read by the
	 * merge_assignments and get_remaining_filler_ids methods. It holds /assignment_mapping with
	 * assignment elements that have base and filler children and the attributes assetgroup, halter
	 * and fahrer, plus remaining/filler entries.
	 */
	public static XmlDocument assign_assets(Managed_document base_contract, List<Managed_document> filler_contracts, boolean is_inex) {
		base_contract.load_xml_root();
		for (Managed_document filler_contract : filler_contracts) {
			filler_contract.load_xml_root();
		}
		Map params = new HashMap();
		params.put("filler_contracts", filler_contracts);
		params.put("is_inex", is_inex);
		return base_contract.transform(new Managed_stylesheet("evvemex/ima/app/merge/1.1/assign_assets_template.xsl"),
				base_contract.getURIResolver(), base_contract.getOutputResolver(), params);
	}

	/**
	 * Each assignment with a filler outside the Person and Company asset groups merges the mail's
	 * asset element with that filler id into the stored base asset. Remaining fillers then get new
	 * ids, and assets are created from the mail data. A failed base load is reported, and the
	 * other assignments continue.
	 */
	public static HashMap<String, String> merge_assignments(XmlDocument assignment_mappings, Mail_incoming mail, String customer_id) {
		List<? extends XML_node> list = assignment_mappings.xpath("/assignment_mapping/assignment[not(@assetgroup = " +
				"('/db/ima/Assetgroup/Person.xml', '/db/ima/Assetgroup/Company.xml')) and exists(filler)]");
		for (XML_node xml_node : list) {
			try {
				Managed_document base_asset = Managed_document.load(xml_node.xpath_text("base"));
				XML_element new_asset = mail.xpath_elem("/Mail/Data/Contract/Assets/Group/Asset[@id = '" + xml_node.xpath_text("filler") + "']");
				merge_docs(new_asset, base_asset);
			} catch (Managed_exception e) {
				Error_support.report(e);
			}
		}
		List<String> filler_ids = get_remaining_filler_ids(assignment_mappings);
		HashMap<String, String> old_to_new_ids = create_new_asset_ids(filler_ids);
		create_assets(mail, old_to_new_ids, customer_id);
		return old_to_new_ids;
	}

	/**
	 * Merges each assignment's fillers into its base, skipping a filler equal to the base and any
	 * repeat. Example: base A with fillers A, B, B calls merge_docs(A, [B]). Each such call runs
	 * the full pipeline, so the filler assets are removed after their references move to A.
	 */
	public static List<String> merge_assignments(XmlDocument assignment_mappings) {
		List<? extends XML_node> list = assignment_mappings.xpath("/assignment_mapping/assignment[exists(filler)]");
		for (XML_node xml_node : list) {
			try {
				String base_id = xml_node.xpath_text("base");
				List<XML_node> fillers = xml_node.xpath("filler");
				List<String> filler_ids = new ArrayList<>();
				for (XML_node filler : fillers) {
					String filler_id = filler.text();
					if (base_id.equals(filler_id) || filler_ids.contains(filler_id)) continue;
					filler_ids.add(filler_id);
				}
				if (!filler_ids.isEmpty()) merge_docs(base_id, filler_ids);
			} catch (Throwable t) {
				Error_support.report(t);
			}
		}
		return get_remaining_filler_ids(assignment_mappings);
	}

	/**
	 * A filler with halter='true' is kept only when some assignment base, also marked
	 * halter='true', has the same text. Any other filler is kept unless an assignment without
	 * fillers has the same assetgroup and the same fahrer and halter on its base. Repeats are
	 * skipped only in that second branch.
	 */
	private static List<String> get_remaining_filler_ids(XML_element assignment_mappings) {
		List<? extends XML_node> remaining_list = assignment_mappings.xpath("/assignment_mapping/remaining/filler");
		List<String> filler_ids = new ArrayList<>();
		for(XML_node filler : remaining_list) {
			String assetgroup = filler.xpath_text("@assetgroup");
			if (filler.xpath_bool("@halter = 'true'")) {
				if (assignment_mappings.xpath_bool("exists(/assignment_mapping/assignment/base[@halter = 'true' and text() = '" +
						filler.text() + "'])")) filler_ids.add(filler.text());
			}
			else {
				String halter = filler.xpath_text("@halter");
				if (!assignment_mappings.xpath_bool("exists(/assignment_mapping/assignment[@assetgroup = '" + assetgroup +
						"' and base/@fahrer = '" + filler.xpath_text("@fahrer") + "' and base/@halter = '" + halter +
						"' and not(exists(filler))])") && !filler_ids.contains(filler.text()))
					filler_ids.add(filler.text());
			}
		}
		return filler_ids;
	}

	/**
	 * Collects the distinct Objekt, Fahrer and Halter reference ids of the mail, excluding the
	 * Kunde id.
	 */
	public static HashMap<String, String> create_new_asset_ids(Mail_incoming mail_data) {
		String kunde = mail_data.xpath_text("Data/Contract/References/Reference[@relation = 'Kunde']/@id");
		return create_new_asset_ids(mail_data.xpath("Data/Contract/References/Reference[@relation = ('Objekt', 'Fahrer', 'Halter')]/@id").stream().map(XML_node::text)
		.filter(x -> !x.equals(kunde)).distinct().collect(Collectors.toList()));
	}

	/**
	 * Takes every distinct remaining filler, without the halter and fahrer filtering that
	 * get_remaining_filler_ids applies.
	 */
	public static HashMap<String, String> create_new_asset_ids(XML_element assignment_mappings) {
		return create_new_asset_ids(assignment_mappings.xpath("assignment_mapping/remaining/filler").stream().map(x -> x.text()).distinct().collect(Collectors.toList()));
	}

	/**
	 * Ids that start with "/db/ima" and already exist in the store are skipped, since they are
	 * existing documents. Every other id gets a fresh store id whose kind depends on a substring:
	 * "Person", then "Company", otherwise "Asset". A failed id creation is reported, and that id
	 * is left out of the result.
	 */
	public static HashMap<String, String> create_new_asset_ids(List<String> filler_ids) {
		HashMap<String, String> old_to_new_ids = new HashMap<>();
		for (String filler_id : filler_ids) {
			try {
				if (filler_id.startsWith("/db/ima") && db.xml_resource(new Managed_document_id(filler_id)) != null) continue;
				Managed_document_id id = null;
				if (filler_id.contains("Person")) id = Managed_context.getDefaultContext().getDefaultPersistentStore().createId("Person");
				else if (filler_id.contains("Company")) id = Managed_context.getDefaultContext().getDefaultPersistentStore().createId("Company");
				else id = Managed_context.getDefaultContext().getDefaultPersistentStore().createId("Asset");
				old_to_new_ids.put(filler_id, id.absolute_id());
			} catch (Managed_exception e) {
				Error_support.report(e);
			}
		}
		return old_to_new_ids;
	}

	/**
	 * An empty map does nothing. Otherwise the mappings are flattened to "old|new" strings and
	 * passed with customer_id to the create_assets stylesheet, which runs over the given document.
	 */
	public static void create_assets(Managed_document mail_data, HashMap<String, String> old_to_new_ids, String customer_id) {
		if (old_to_new_ids.isEmpty()) return;
		Managed_stylesheet stylesheet = new Managed_stylesheet("evvemex/ima/app/merge/inex/1.1/create_assets.xsl");
		DOMResult result = new DOMResult();
		XSL_transformer transformer = XSL_transformer.create(stylesheet);
		List<String> old_to_new_ids_list = new ArrayList<>();
		for (Map.Entry<String, String> map_entry : old_to_new_ids.entrySet()) {
			old_to_new_ids_list.add(String.format("%s|%s", map_entry.getKey(), map_entry.getValue()));
		}
		Map params = new HashMap();
		params.put("customer_id", customer_id);
		params.put("old_to_new_ids", old_to_new_ids_list);
		mail_data.transform(transformer, result, mail_data.getURIResolver(), mail_data.getOutputResolver(), params);
	}

	/**
	 * For each mapped id containing "Person", loads the new person and looks for its reference to
	 * customer_id. The relation "Eltern" adds or rewrites a 'Kinder' entry, "Ehe" and
	 * "Gemeinschaft" go to add_ehe_gemeinschaft, and any other relation is ignored. Changes stay
	 * in memory; merge_activity_assets stores the customer afterwards.
	 */
	public static void add_new_relations_to_customer(Managed_document customer_data, String customer_id,
													 HashMap<String, String> old_to_new_ids) throws Managed_exception {
		for (String old_id : old_to_new_ids.keySet()) {
			if (!old_id.contains("Person")) continue;
			String new_id = old_to_new_ids.get(old_id);
			Managed_document new_person = Managed_document.load(new_id);
			if (new_person == null) continue;
			XML_element reference = new_person.xpath_elem("/*/References/Reference[@id = '" + customer_id + "']");
			if (reference != null) {
				String relation = reference.attr_val("relation");
				switch (relation) {
					case "Eltern":
						add_kinder(customer_data, old_id, new_id);
						break;
					case "Ehe":
					case "Gemeinschaft":
						add_ehe_gemeinschaft(customer_data, new_id, old_to_new_ids, relation);
						break;
				}
			}
		}
	}

	/**
	 * Adds a reference of this relation when none exists. An existing one is repointed only when
	 * its id is one of the mapped old ids, so a reference to an already local person is kept.
	 */
	private static void add_ehe_gemeinschaft(Managed_document customer_data, String new_id, HashMap<String, String> old_to_new_ids, String relation) {
		XML_element ehe_reference = customer_data.xpath_elem("/*/References/Reference[@relation = '" + relation + "']");
		if (ehe_reference == null) customer_data.add_reference(relation, new_id);
		else {
			if (old_to_new_ids.containsKey(ehe_reference.attr_val("id"))) ehe_reference.attr_val("id", new_id);
		}
	}

	/**
	 * A 'Kinder' reference to the old id is rewritten in place; otherwise a new one is added, so
	 * no entry is created twice.
	 */
	private static void add_kinder(Managed_document customer_data, String old_id, String new_id) {
		XML_element kinder_ref = customer_data.xpath_elem("/*/References/Reference[@relation = 'Kinder' and @id = '" + old_id + "']");
		if (kinder_ref != null) kinder_ref.attr_val("id", new_id);
		else customer_data.add_reference("Kinder", new_id);
	}

	/**
	 * Does nothing unless the Kunde reference starts with "/db/ima" and that customer document
	 * exists. Each distinct asset id is mapped through asset_to_id, and existing local documents
	 * are merged with the activity's asset element. The remaining ids get new documents. Then
	 * relations are added, the customer is stored, the mappings are recorded under AssetIDs, ids
	 * in the activity data are rewritten, and each mapped document is marked with a deeplink
	 * attribute and stored.
	 */
	public static void merge_activity_assets(Managed_document activity_data, Activity activity, Map<String, String> asset_to_id) throws Managed_exception {
		String customer_id = galteza.text.Strings.nullToEmpty(activity_data.xpath_text("/*/References/Reference[@relation = 'Kunde']/@id"));
		if (!customer_id.startsWith("/db/ima")) return;
		Managed_document customer_data = Managed_document.existingDocument(customer_id);
		if (customer_data == null) return;
		List<String> asset_ids = activity_data.xpath("/*/Assets/Group/Asset").stream().map(a -> a.xpath_text("@id")).distinct().collect(Collectors.toList());
		List<String> new_asset_ids = new ArrayList<>();
		for (String asset_id : asset_ids) {
			// Ids without a mapping are kept as they are.
			String id = asset_to_id.getOrDefault(asset_id, asset_id);
			if (!id.startsWith("/db/ima")) {
				//not a local id, a new one is created below
				new_asset_ids.add(id);
				continue;
			}
			Managed_document old_asset = Managed_document.existingDocument(id);
			// The element is found by the original asset_id, while the stored document is found by
			// the mapped id.
			if (old_asset != null) merge_docs(activity_data.xpath_elem("/*/Assets/*/Asset[@id = '" + asset_id + "']"), old_asset);
			else new_asset_ids.add(id);
		}
		HashMap<String, String> old_to_new_ids = create_new_asset_ids(new_asset_ids);
		create_assets(activity_data, old_to_new_ids, customer_id);
		add_new_relations_to_customer(customer_data, customer_id, old_to_new_ids);
		customer_data.store(File_line.file_line("Updated " + customer_data.entityName() + " (" + customer_id + ") from Deep Link"));
		XML_element asset_id_element = activity.xpath_elem("/*/AssetIDs");
		// Added after create_new_asset_ids, so the caller's mappings are recorded and rewritten
		// too; for a shared key the caller's value wins.
		old_to_new_ids.putAll(asset_to_id);
		for (String old_id : old_to_new_ids.keySet()) {
			String new_id = old_to_new_ids.get(old_id);
			// One ID element is added per mapping, with remote set to the old id and local to the
			// new id.
			XML_element id_element = asset_id_element.append_element("ID");
			replace_id(activity_data.xml_root_element(), old_id, new_id);
			id_element.attr_val("remote", old_id);
			id_element.attr_val("local", new_id);
		}
		for (String new_id : old_to_new_ids.values()) {
			// Documents that existingDocument does not find are skipped and not flagged.
			Managed_document document = Managed_document.existingDocument(new_id);
			if (document != null) {
				document.set_value("/*/@deeplink", "true");
				document.store(File_line.file_line("Created " + document.entityName() + " (" + new_id + ") from Deep Link"));
			}
		}
	}

	/**
	 * Keeps the first reference for each relation|absolute-id pair and drops references pointing
	 * at own_id. Ids that cannot be parsed are compared in raw form. Example: two 'Halter'
	 * references to the same document, one relative and one absolute, leave one.
	 */
	private static List<XML_node> deduplicate_references(List<XML_node> references, String own_id) {
		List<XML_node> new_list = new ArrayList<>();
		Set<String> reference_pairs = new HashSet<>();
		for (XML_node reference : references) {
			String id = reference.xpath_text("@id");
			String relation = reference.xpath_text("@relation");
			try {
				id = new Managed_document_id(id).absolute_id();
			} catch (Invalid_document_id_error invalid_document_id_error) {
			}
			if (id.equals(own_id)) continue;
			if (reference_pairs.contains(relation + "|" + id)) continue;
			reference_pairs.add(relation + "|" + id);
			new_list.add(reference);
		}
		return new_list;
	}

	/**
	 * Walks the element tree breadth-first and checks each attribute and each element's text. A
	 * trimmed value is considered only when it is no longer than old_id and looks like an id. It
	 * is replaced by new_id when its absolute form equals old_id.
	 */
	private static void replace_id(XML_element element, String old_id, String new_id) {
		int old_id_length = old_id.length();
		Queue<XML_element> queue = new ArrayDeque<>();
		queue.add(element);

		while (!queue.isEmpty()) {
			element = queue.poll();

			for (XML_node attribute : element.attributes()) {
				String attr_val = attribute.text();
				if (attr_val == null) continue;
				attr_val = attr_val.trim();
				if (attr_val.length() > old_id_length || !Managed_document_id.looks_like_id(attr_val)) continue;
				try {
					String absolute_id = new Managed_document_id(attr_val).absolute_id();
					// The whole value is replaced, so surrounding whitespace trimmed above is not
					// kept.
					if (absolute_id.equals(old_id)) attribute.setText(new_id);
				} catch (Invalid_document_id_error invalid_document_id_error) {
					//invalid id, not valid for replacement
					continue;
				}
			}

			String xml_content = element.text();

			if (xml_content != null) {
				xml_content = xml_content.trim();
				if (xml_content.length() <= old_id_length && Managed_document_id.looks_like_id(xml_content)) {
					try {
						String absolute_id = new Managed_document_id(xml_content).absolute_id();
						if (absolute_id.equals(old_id)) element.setText(new_id);
					} catch (Invalid_document_id_error e) {
						//invalid id, not valid for replacement
					}
				}
			}
			List<XML_element> xml_elements = element.child_elements();
			queue.addAll(xml_elements);
		}
	}

	/**
	 * Closes at most one open view whose ui document is a Merge_view_ui or Move_data_ui. It then
	 * creates a fresh merge configuration document and opens it through Open_action with the given
	 * params plus its id and config file name. Any failure is reported.
	 */
	public static void open_merge_dialog(Map<Object, Object> params) {
		try {
			IApplicationWindow appWindow = Application.getWindowManager().getAppWindow((Component) params.get("__window_source__"));
			for (IView view : appWindow.getPage().getViews()) {
				String view_name = ((Managed_app_view) view).ui_document().getClass().getSimpleName();
				if (view_name.equals("Merge_view_ui") || view_name.equals("Move_data_ui")) {
					appWindow.getPage().close(view);
					break;
				}
			}
			Managed_configuration managed_configuration = Managed_configuration.config_by_path("evvemex/ima/app/merge/1.1/config.xml");
			Open_action action = new Open_action();
			action.putParameters(params);
			action.putParameter("id", managed_configuration.create().id().absolute_id());
			action.putParameter("config", managed_configuration.getConfigFileName());
			action.execute();
		}
		catch (Throwable t) {
			Error_support.report(t);
		}
	}

	/**
	 * The first document in docs is the base of a direct merge, so order matters. A fixture,
	 * differences found, or a failed difference check opens the dialog. Otherwise the remaining
	 * documents are merged into the first in a progress task without asking.
	 */
	public static void start_merge_docs(Map<Object, Object> params, List<Managed_document> docs, String type) {
		Map merge_params = set_merge_params(params, docs, type);
		// set_merge_params puts "fixture" only for product and supplier types, and the value stays
		// null when no document is a fixture.
		boolean set_fixture = merge_params.get("fixture") != null;
		for (Managed_document document : docs) {
			document.transform(true);
		}
		if (set_fixture || check_for_differences(merge_params)) {
			open_merge_dialog(merge_params);
		} else {
			Task_base task = new Task_base() {
				@Override
				protected void asyncExecution() {
					start_progress();
					caption("Zusammenführen...");
					setDescription("Keine Unterschiede gefunden - Daten werden sofort zusammengeführt");
					increment_progress();
					String base_id = docs.get(0).id().absolute_id();
					ArrayList<String> ids = new ArrayList<>();
					docs.subList(1, docs.size()).forEach(f -> ids.add(f.id().absolute_id()));
					merge_docs(base_id, ids);
					end_progress();
				}
			};
			Progress_dialog progress_dialog = new Progress_dialog(task);
			progress_dialog.show();
		}
	}

	/**
	 * Builds a configuration document from merge_params and runs the difference stylesheet;
	 * returns true only when /Differences equals 'true'. A Managed_exception also returns true, so
	 * the user gets the dialog rather than a silent merge.
	 */
	private static boolean check_for_differences(Map<Object, Object> merge_params) {
		try {
			Managed_document config_doc = Managed_document.create("evvemex/ima/app/merge/1.1/config.xml");
			config_doc.transform(true, merge_params);
			return config_doc.transform(new Managed_stylesheet("evvemex/ima/app/merge/1.1/check_differences.xsl"),
					config_doc.getURIResolver(), config_doc.getOutputResolver(), merge_params).xpath_bool("/Differences = 'true'");
		} catch (Managed_exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Adds to and returns the given map; it is not copied. Every type stores merge_ids and type.
	 * product and supplier also store the last fixture id or null. contract computes one
	 * assignment mapping per document against all the others, so three documents give three
	 * mappings.
	 */
	protected static Map<Object, Object> set_merge_params(Map<Object, Object> params, List<Managed_document> docs, String type) {
		List<String> merge_ids = new ArrayList<>();
		String fixture = null;
		switch (type) {
			default:
				docs.forEach(managed_document -> merge_ids.add(managed_document.id().absolute_id()));
				break;
			case "product":
			case "supplier":
				for (Managed_document document : docs) {
					merge_ids.add(document.id().absolute_id());
					if (document.id().is_fixture()) fixture = document.id().absolute_id();
				}
				params.put("fixture", fixture);
				break;
			case "contract":
				List<XmlDocument> mapping = new ArrayList<>();
				for(Managed_document document : docs) {
					List<Managed_document> filler_contracts = new ArrayList<>();
					for(Managed_document filler_document : docs) {
						if(filler_document.id().absolute_id().equals(document.id().absolute_id())) continue;
						filler_contracts.add(filler_document);
					}
					merge_ids.add(document.id().absolute_id());
					XmlDocument assignment_mappings = assign_assets(document, filler_contracts, false);
					mapping.add(assignment_mappings);
				}
				params.put("assignment_mappings", mapping);
				break;
		}
		params.put("merge_ids", merge_ids);
		params.put("type", type);
		return params;
	}
}
