package ima.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ima.sync.IMA_sync;
import ima.sync.IMA_sync_log_mgr;

import java.util.Optional;
import java.util.concurrent.Executors;

import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.XMLDB_persistent_store;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sync log (IMA_sync_xmldb_log_mgr): a stored record gets its entry in the Log collection. When
 * the record is gone (its collection emptied, as "Alle lokalen Daten löschen" does before its sync),
 * reading the log drops the entry; the record stored again gets a new one.
 */
public class Sync_log_test
{
	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void a_record_stored_again_after_its_entry_was_dropped_is_logged_again() throws Exception
	{
		XMLDB_persistent_store store = Ima_test_application.start(tmp.newFolder("ima"));
		IMA_sync_log_mgr log = new IMA_sync(Managed_context.getDefaultContext(), Executors.newSingleThreadExecutor()).log_mgr();
		Managed_document broker = Managed_configuration.forName("Broker").create();
		broker.turn_into(Managed_document.StateType.RICH);
		broker.set_value("/Broker/Name", "Sonne", true);
		broker.assign();
		broker.setChanged(true);
		assertTrue(broker.store(File_line.file_line("broker")));
		assertTrue(log.existing_log_entry(broker.id()).isPresent());

		store.remove_all_by_entity_name("Broker");
		assertEquals(0, log.log_items((document_id, id, type, description, context, references) -> Optional.empty()).size());
		assertTrue(log.existing_log_entry(broker.id()).isEmpty());

		broker.setChanged(true);
		assertTrue(broker.store(File_line.file_line("broker again")));
		assertEquals(1, log.log_item_count());
	}
}
