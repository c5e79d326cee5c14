package ima.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import managed_data.File_line;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.XMLDB_persistent_store;

import net.evvemex.ida.gui.action.Create_action;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The record views' configurations, commands and the pieces on the records' paths, through the
 * records' controllers and the shipped configurations, against the embedded eXist database.
 */
public class Record_views_test
{
	static final String BROKER = "evvemex/ima/broker/1.1/config.xml";
	static final String CONTRACT = "evvemex/ima/contract/1.1/config.xml";
	static final String COMPANY = "evvemex/ima/company/1.1/config.xml";
	static final String OUTGOING = "evvemex/ima/mail/outgoing/1.1/config.xml";

	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	private static XMLDB_persistent_store store;

	@BeforeClass
	public static void open() throws Exception
	{
		// as the program's start sets it (SystemUtil.configureStandardBehaviours): configurations are read in it
		ixrerix.Xml.standardEncoding = "ISO-8859-15";
		store = Ima_test_application.start(tmp.newFolder("ima"));
	}

	/// Create_action (cmd_create) as it makes and stores a record from its parameters
	private static final class Creating extends Create_action
	{
		Managed_document run(Map<Object, Object> parameters) throws Exception
		{
			putParameters(parameters);
			Managed_document document = create((Managed_document)null);
			document.setChanged(true);
			assertTrue(document.store(File_line.file_line("create_action_store")));
			return document;
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Managed_document> T create(String config, String... names_and_values) throws Exception
	{
		Map<Object, Object> parameters = new HashMap<>();
		for ( int i = 0; i < names_and_values.length; i += 2 )
			parameters.put(names_and_values[i], names_and_values[i + 1]);
		parameters.put("config", config);
		return (T)new Creating().run(parameters);
	}

	private static Managed_document fresh(Managed_document_id id) throws Exception
	{
		return store.load(id, null, Managed_document.StateType.RICH);
	}

	/// a broker renamed and then emptied, each stored from the opened record: the pre-store check
	/// writes the new description and marks the emptied required field
	@Test
	public void a_later_store_checks_again() throws Exception
	{
		Managed_document broker = create(BROKER, "Vorname", "Max", "Name", "Maier", "PLZ", "1", "Ort", "Ulm");
		Managed_document opened = Managed_document.load(broker.id());
		opened.set("Name", "Schmidt");
		assertTrue(opened.store(File_line.file_line("rename")));
		assertEquals("Max Schmidt", fresh(broker.id()).xpath_val("/Broker/@description"));
		opened.set("Name", "");
		assertTrue(opened.store(File_line.file_line("empty")));
		assertEquals("false", opened.xpath_val("/Broker/Name/@complete"));
		assertFalse(opened.complete());
	}

	/// a transfer contract (New_transfer_action: the field BÜ) made and edited: the configuration is
	/// read as ISO-8859-15
	@Test
	public void a_transfer_contract_takes_its_values() throws Exception
	{
		Managed_document contract = create(CONTRACT, "Nummer", "V-7", "BÜ", "2026-01-02 10:00:00");
		Managed_document opened = fresh(contract.id());
		opened.set_value("/Contract/Nummer", "V-8");
		assertTrue(opened.store(File_line.file_line("edit")));
		assertEquals("V-8", fresh(contract.id()).get("Nummer"));
		assertEquals("2026-01-02 10:00:00", fresh(contract.id()).xpath_val("/Contract/BÜ"));
	}

	/// a mail to a company put into the outbox: the outbox task (Email_task) lists it by its field
	/// State and sends it by its @state; its Firma reference is kept
	@Test
	public void an_outgoing_mail_in_the_outbox_is_taken_by_the_outbox_task() throws Exception
	{
		Managed_document company = create(COMPANY, "Name", "Post GmbH");
		Mail_outgoing mail = (Mail_outgoing)Managed_document.create(OUTGOING);
		mail.turn_into(Managed_document.StateType.RICH);
		mail.add_reference("Firma", company.getId());
		mail.set("Subject", "Angebot");
		mail.set("State", "outbox");
		assertTrue(mail.store(File_line.file_line("outbox")));

		List<Managed_document_id> outbox = new ArrayList<>();
		((net.evvemex.ima.IMA_app_advisor)fad.app.impl.Application.app_advisor()).get_counters().outbox_mail_ids().forEach(outbox::add);
		assertEquals(List.of(mail.id()), outbox);
		Managed_document loaded = Managed_document.load(mail.id());
		assertEquals("outbox", loaded.xpath_val("@state"));
		assertEquals(company.id(), loaded.relation_first("Firma").id());
	}
}
