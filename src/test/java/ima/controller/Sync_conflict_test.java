/*
 * Tests sync conflicts against a test application started once on a temporary folder. One test
 * builds a Conflict around the server's copy of a broker record, stores it and reads its local
 * reference back. One lets SimpleConflictSolver settle a document whose server copy differs only
 * in its date. One runs IDAHandleConflict to put the server's version into the working copy.
 * Documents are made in a similar order: create from a configuration, turn RICH, fill, assign,
 * mark changed, then store. Conflicts are also transformed before their RemoteDocument is filled.
 */
package ima.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_document;

import ima.sync.SimpleConflictSolver;

import net.evvemex.ima.gui.action.IDAHandleConflict;
import net.evvemex.xml.om.types.Conflict;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ixrerix.XML_element;
import ixrerix.Xml;

/**
 * A sync conflict as Managed_document_sync_source.storeConflict2 makes it for a record the server
 * refused (409): a new Conflict, the server's version put into its RemoteDocument, stored.
 */
public class Sync_conflict_test
{
	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void open() throws Exception
	{
		// Starting the application on its own folder lets configurations such as Conflict and
		// Document be found by name, and lets documents be stored and loaded by id.
		Ima_test_application.start(tmp.newFolder("ima"));
	}

	@Test
	public void a_stored_conflict_names_the_local_record() throws Exception
	{
		Conflict conflict = (Conflict) Managed_configuration.forName("Conflict").create();
		// The conflict is turned RICH and transformed before xpath_elem looks up
		// /Conflict/RemoteDocument, so that element exists on a new conflict.
		conflict.turn_into(Managed_document.StateType.RICH);
		conflict.transform(true);
		XML_element remote = conflict.xpath_elem("/Conflict/RemoteDocument");
		assertNotNull("a new conflict has its RemoteDocument", remote);
		// The server's Broker record is parsed into a tree and appended under RemoteDocument. Its
		// id is what the stored conflict must name as LocalDocument, and its description Meier
		// gives the conflict's description "Konflikt: Meier".
		remote.append_child(Xml.load(new StringReader("<Broker id='/db/ima/Broker/1000+abc.xml' description='Meier'"
			+ " config='evvemex/ima/broker/1.1/config.xml'><Name>Meier</Name></Broker>"), Xml.DocumentType.JAXP_TREE).getRootElement());
		conflict.assign();
		conflict.setChanged();
		conflict.store(File_line.file_line("conflict_store"));

		Conflict stored = (Conflict) Managed_document.load(conflict.id());
		// The local record's id is checked twice: once through the accessor, and once as the raw
		// References entry with relation LocalDocument.
		assertEquals("/db/ima/Broker/1000+abc.xml", stored.getLocalDocumentId().absolute_id());
		assertEquals("/db/ima/Broker/1000+abc.xml", stored.xpath_val("/Conflict/References/Reference[@relation='LocalDocument']/@id"));
		assertEquals("Konflikt: Meier", stored.description());
	}

	/** The server's copy of an archived document differs only in its date: the later date is kept, no conflict. */
	@Test
	public void a_document_differing_only_in_its_date_is_solved() throws Exception
	{
		Managed_document local = Managed_configuration.forName("Document").create();
		local.turn_into(Managed_document.StateType.RICH);
		local.set_value("/Document/Name", "Brief", true);
		local.set_value("/Document/Datum", "2024-01-03", true);
		local.assign();
		local.setChanged(true);
		local.store(File_line.file_line("document"));
		// The remote copy is the local XML with Datum one day earlier, 2024-01-02 against
		// 2024-01-03, so the two documents differ in nothing else.
		Managed_document remote = Managed_document.make(new StringReader(local.toXml().replace("2024-01-03", "2024-01-02")));

		// solve returns true when it settles the pair without a conflict, and the stored local
		// document keeps the later date.
		assertTrue(new SimpleConflictSolver(remote, local).solve());
		assertEquals("2024-01-03", Managed_document.load(local.id()).get("Datum"));
	}

	/** Taking the server's version of a conflict puts that version into the working copy of the record. */
	@Test
	public void the_working_copy_takes_the_server_version() throws Throwable
	{
		Managed_document local = Managed_configuration.forName("Document").create();
		local.turn_into(Managed_document.StateType.RICH);
		local.set_value("/Document/Name", "Brief", true);
		local.assign();
		local.setChanged(true);
		local.store(File_line.file_line("document"));
		Conflict conflict = (Conflict) Managed_configuration.forName("Conflict").create();
		conflict.turn_into(Managed_document.StateType.RICH);
		conflict.transform(true);
		// The server version is the local XML with the name Brief replaced by Vertrag, so the
		// working copy's Name afterwards shows which version was taken.
		conflict.xpath_elem("/Conflict/RemoteDocument").append_child(Xml.load(new StringReader(local.toXml().replace("Brief", "Vertrag")),
			Xml.DocumentType.JAXP_TREE).getRootElement());
		conflict.assign();
		conflict.setChanged();
		conflict.store(File_line.file_line("conflict_store"));

		// These parameters are what the conflict action reads: the subaction that picks the
		// server's document, and the ids of the working copy and of the conflict, which were both
		// stored above.
		Map<Object, Object> parameters = new HashMap<>();
		parameters.put("Subaction", "cmd_remote_document");
		parameters.put("WorkingCopy", local.getId());
		parameters.put("Conflict", conflict.getId());
		new IDAHandleConflict().execute(parameters);
		assertEquals("Vertrag", Managed_document.load(local.getId()).xpath_val("/Document/Name"));
	}
}
