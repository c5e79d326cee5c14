package ima.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.StringReader;

import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_document;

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
		Ima_test_application.start(tmp.newFolder("ima"));
	}

	@Test
	public void a_stored_conflict_names_the_local_record() throws Exception
	{
		Conflict conflict = (Conflict) Managed_configuration.forName("Conflict").create();
		conflict.turn_into(Managed_document.StateType.RICH);
		conflict.transform(true);
		XML_element remote = conflict.xpath_elem("/Conflict/RemoteDocument");
		assertNotNull("a new conflict has its RemoteDocument", remote);
		remote.append_child(Xml.load(new StringReader("<Broker id='/db/ima/Broker/1000+abc.xml' description='Meier'"
			+ " config='evvemex/ima/broker/1.1/config.xml'><Name>Meier</Name></Broker>"), Xml.DocumentType.JAXP_TREE).getRootElement());
		conflict.assign();
		conflict.setChanged();
		conflict.store(File_line.file_line("conflict_store"));

		Conflict stored = (Conflict) Managed_document.load(conflict.id());
		assertEquals("/db/ima/Broker/1000+abc.xml", stored.getLocalDocumentId().absolute_id());
		assertEquals("/db/ima/Broker/1000+abc.xml", stored.xpath_val("/Conflict/References/Reference[@relation='LocalDocument']/@id"));
		assertEquals("Konflikt: Meier", stored.description());
	}
}
