/*
 * Rewrites the stored 'ima' documents that reference the local broker so they carry the server
 * broker id instead, then deletes the local broker document. Each matching document is parsed
 * while a hash generator computes its content code. Its hash and lastChange attributes are then
 * refreshed, the broker id text in the serialized XML is replaced, and the result is stored under
 * the document's own id. Progress counts one step per stored document plus one for the final
 * removal.
 */
package ima.sync;

import fad.swingXt.task.Task_base;

import ima.controller.Broker;

import java.util.Date;
import java.util.Optional;

import galteza.text.CharsMatcher;

import managed_data.File_line;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Query_persistent_store;
import managed_data.Receiving_hash_generator;
import managed_data.XMLDB_persistent_store;

import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.modules.XMLResource;

import ixrerix.XML_element;

public class IMA_sync_broker_merge_task extends Task_base {

	private final Managed_document_id broker_server_id;

	// ============================================================================================

	public static String ID = IMA_sync_broker_merge_task.class.getCanonicalName();

	// ============================================================================================

	/**
	 * CONSTRUCTOR
	 */
	public IMA_sync_broker_merge_task(Managed_document_id broker_server_id) {
		super(ID);
		this.broker_server_id = broker_server_id;
	}

	// ============================================================================================

	@SuppressWarnings("unchecked")
	@Override
	protected void asyncExecution() throws Throwable {

		// Take Broker
		Broker broker = Broker.emplace_broker(); //Will Create if Null
		// This id drives the query, every text replacement and the final removal.
		Managed_document_id broker_id = broker.id();
		Query_persistent_store queryStore = (Query_persistent_store) broker.persistent_store();
		Managed_context ctx = broker.assigned_context();

		// Iterate Each Document File Has Reference to BrokerId
		fireProgressStarted(0, 1);
		ResourceSet rs = queryStore.queryResourceSet(String.format("for $r in collection('ima')/*[.//Reference/@id eq ('%s')][@id] return $r", broker_id));
		// Progress is restarted with the real total, which is the result count plus one for the
		// removal step; for example, 4 matches give a total of 5.
		fireProgressStarted(0, (int) rs.getSize() + 1);

		ResourceIterator itt = rs.getIterator();
		while (itt.hasMoreResources()) {
			XMLResource xmlr = (XMLResource) itt.nextResource();
			Receiving_hash_generator h = new Receiving_hash_generator();
			XML_element newElem = XMLDB_persistent_store.sax_parse_as_jaxp_dom(xmlr, h);

			//Update Document Hash Code and Last Update Time
			String hashCode = String.valueOf(h.generated_content_code());
			newElem.attr_val("hash", hashCode);
			String nowDate = Managed_document.format_timestamp(new Date());
			newElem.attr_val("lastChange", nowDate);

			//Replace Broker Id With Server Broker Id and Save
			String newFileContent = newElem.serialize();
			// The replacement works on the serialized text rather than on the XML tree.
			Optional<String> optReplace = CharsMatcher.string(broker_id.toString()).replace_from(newFileContent, broker_server_id.toString());

			// Skip documents where nothing was replaced
			if (!optReplace.isPresent()) {
				// Skipped documents do not increment progress, so the count can end below its
				// total.
				continue;
			}

			// Replaced Store With ManagedDocId
			Managed_document_id newFileId = XMLDB_persistent_store.xmldb_resource_to_id(xmlr).get();
			queryStore.store_xml_string(newFileId, optReplace.get(), File_line.file_line("boker_merge"));

			fireProgressIncremented();
		}

		// Remove the local Broker document and clear the context
		queryStore.remove_document(broker_id, File_line.file_line("broker_merge"));
		ctx.clear();

		fireProgressIncremented();

		fireProgressEnded();
	}
}
