package ima.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import managed_data.Managed_document;
import managed_data.Managed_ui_document;
import managed_data.XMLDB_persistent_store;

import net.evvemex.ima.gui.action.Fonds_redeploy_action;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A fund redeployment made on a customer's level Beratungen and run from its view
 * (cmd_fonds_redeploy), against the embedded eXist database.
 */
public class Fund_redeployment_test
{
	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	private static XMLDB_persistent_store store;

	@BeforeClass
	public static void open() throws Exception
	{
		ixrerix.Xml.standardEncoding = "ISO-8859-15";
		store = Ima_test_application.start(tmp.newFolder("ima"));
		managed_data.Managed_configuration.setIdaPrintClass(net.evvemex.ima.gui.action.IMA_printing.class);
	}

	/// cmd_create as the relation tables run it, read back as the view reads it
	private static Managed_document create(Map<Object, Object> parameters) throws Exception
	{
		return store.load(Ima_test_application.create(parameters).id(), null, Managed_document.StateType.RICH);
	}

	/// the level Fonds chooses among the funds (Einfügen: the relation table's insert query, its rows those of
	/// the relation's configuration, as the chooser IDAXQueryDialog takes them); the query returns the funds
	/// alone, as the chooser takes its columns from the first record (a Kfz product gave Name and References)
	@Test
	public void the_level_fonds_chooses_among_the_funds() throws Exception
	{
		Managed_document redeployment = create(new HashMap<>(Map.of("config", "evvemex/ima/note/beratung/investment/umschichtung/1.1/config.xml",
			"Titel", "Auswahl")));
		create(new HashMap<>(Map.of("config", "evvemex/ima/product/1.2/config.xml", "Name", "Kfz Alpha")));
		Managed_document fund = create(new HashMap<>(Map.of("config", "evvemex/ima/product/fonds/1.1/config.xml", "Name", "Renten B")));
		ixrerix.XML_element insert = redeployment.transform(redeployment.configuration().getTemplate("dialog"), new HashMap<>())
			.getRootElement().xpath_elem("//RelationTable[@name = 'Fonds']/InsertQuery");
		assertNotNull(insert);
		// the query as Relation_table_node reads it
		String query = insert.serialize().replaceAll("</?InsertQuery>", "");
		assertEquals(1, store.queryDocument(query).xpath("/*/*[@id = '" + fund.getId()
			+ "'][contains('evvemex/ima/product/fonds/1.1/config.xml', @config)]").size());
		assertEquals(0, store.queryDocument(query).xpath("/*/*[@config != 'evvemex/ima/product/fonds/1.1/config.xml']").size());
	}

	/// the redeployment's customer gets an investment consultation, its archived documentation
	/// and a mail in the outbox with it attached, naming the fund, with the redeployment's text
	@Test
	public void a_customer_s_fund_is_redeployed() throws Exception
	{
		Managed_document customer = create(new HashMap<>(Map.of("config", "evvemex/ima/person/1.2/config.xml",
			"Vorname", "Anna", "Name", "Schulz", "Email", "anna@example.org")));
		Managed_document redeployment = create(new HashMap<>(Map.of("parent", customer.getId(), "relation", "Beratungen",
			"config", "evvemex/ima/note/beratung/investment/umschichtung/1.1/config.xml", "Titel", "Umschichtung", "Email", "Anbei die Dokumentation.")));
		Managed_document fund = create(new HashMap<>(Map.of("config", "evvemex/ima/product/fonds/1.1/config.xml",
			"Name", "Weltaktien A", "ISIN", "DE0001234567", "WKN", "A0B1C2")));
		// the fund made on the view's level Fonds (the relation table links it, the view transforms)
		redeployment.add_reference("Fonds", fund.getId());
		redeployment.transform();

		Managed_ui_document view = redeployment.create_ui_document();
		Fonds_redeploy_action action = new Fonds_redeploy_action();
		action.putParameter("__parent_ui_document__", view);
		try
		{
			action.new Redeploy_task(new HashMap<>())
			{
				{
					asyncExecution();
				}
			};
		}
		catch ( java.awt.HeadlessException e )
		{
			// the task's closing message: no screen here
		}

		List<Managed_document> notes = customer.getRelational("Beratungen");
		Managed_document note = notes.stream().filter(n -> n instanceof Investment_note).findFirst().get();
		assertEquals("Fondsumschichtung: Umschichtung Weltaktien A", note.get("Titel"));
		Managed_document printout = ((List<Managed_document>)note.get("Document-Objekt")).get(0);
		String mail_query = "for $r in collection('ima/Mail')/Mail[References/Reference[@relation='Attachment'][@id='" + printout.getId() + "']] return string($r/@id)";
		Managed_document mail = Managed_document.load((String)managed_data.Managed_context.getDefaultContext().getFirstQueryService()
			.queryResourceSet(mail_query).getIterator().nextResource().getContent());
		assertEquals("Dokumentation zur Umschichtung des Fonds Weltaktien A (DE0001234567/A0B1C2)", mail.get("Subject"));
		assertEquals(customer.getId(), mail.xpath_val("/Mail/References/Reference[@relation='Receiver_to']/@id"));
		assertEquals("Anbei die Dokumentation.", mail.xpath_val("/Mail/Body/text()[1]"));
	}
}
