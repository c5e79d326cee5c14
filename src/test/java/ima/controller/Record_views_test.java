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
	static final String PERSON = "evvemex/ima/person/1.2/config.xml";
	static final String ASSET = "evvemex/ima/asset/1.1/config.xml";
	static final String EVB = "evvemex/ima/contract/evb/2/config.xml";

	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	private static XMLDB_persistent_store store;

	@BeforeClass
	public static void open() throws Exception
	{
		// as the program's start sets it (SystemUtil.configureStandardBehaviours): configurations are read in it
		ixrerix.Xml.standardEncoding = "ISO-8859-15";
		store = Ima_test_application.start(tmp.newFolder("ima"));
		managed_data.Managed_configuration.setIdaPrintClass(net.evvemex.ima.gui.action.IMA_printing.class);
	}

	/// Create_action (cmd_create) as it makes and stores a record from its parameters

	@SuppressWarnings("unchecked")
	private static <T extends Managed_document> T create(String config, String... names_and_values) throws Exception
	{
		Map<Object, Object> parameters = new HashMap<>();
		for ( int i = 0; i < names_and_values.length; i += 2 )
			parameters.put(names_and_values[i], names_and_values[i + 1]);
		parameters.put("config", config);
		return (T)Ima_test_application.create(parameters);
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

	/// a stored company's view marks its empty Name, for its field's binding too (type mandatory: the mark
	/// stays when the field is left empty); a name typed in its view is checked at the view's next transform
	@Test
	public void a_value_typed_in_a_view_is_checked_again() throws Exception
	{
		Managed_document company = create(COMPANY, "Ort", "Bonn");
		managed_data.Managed_ui_document view = company.create_ui_document(null, "dialog", new HashMap<>());
		view.transform();
		assertEquals("mandatory", company.xpath_val("/Company/Name/@type"));
		assertEquals("Pflichtfeld", view.xml_root_element().xpath_text("//TextField[@path = '/Company/Name']/@tooltip"));
		view.set_model_value("/Company/Name", "Weg GmbH");
		view.transform();
		assertTrue(company.complete());
		assertEquals("", view.xml_root_element().xpath_text("//TextField[@path = '/Company/Name']/@tooltip"));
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

	/// a contract of a customer with a power of attorney in the archive: its check names the newest
	/// one in Maklervollmacht, which the transfer mail attaches (cmd_send_transfer_mail); an
	/// application without number is described by what it is and its start (the history list)
	@Test
	public void a_contract_names_the_customers_power_of_attorney_and_is_described() throws Exception
	{
		Managed_document customer = create(PERSON, "Name", "Vollmacht");
		create("evvemex/ima/document/1.1/config.xml", "Name", "alt", "Typ", "Maklervollmacht", "Datum", "2026-01-01 10:00:00",
			"parent", customer.getId(), "relation", "Archiv");
		Managed_document newest = create("evvemex/ima/document/1.1/config.xml", "Name", "neu", "Typ", "Maklervollmacht",
			"Datum", "2026-06-01 10:00:00", "parent", customer.getId(), "relation", "Archiv");
		Managed_document contract = create(CONTRACT, "Status", "antrag", "Beginn", "01.01.2027", "parent", customer.getId(),
			"relation", "Vertraege");
		Managed_document opened = fresh(contract.id());
		opened.transform(true);
		assertEquals(newest.id().absolute_id(), opened.xpath_val("/Contract/Maklervollmacht"));
		assertEquals("Antrag 01.01.2027", fresh(contract.id()).xpath_val("/Contract/@description"));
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

	/// a record made under a relation of a parent, as cmd_create does from the relation's table
	private static Managed_document add_to(Managed_document parent, String relation, String... names_and_values) throws Exception
	{
		Map<Object, Object> parameters = new HashMap<>();
		for ( int i = 0; i < names_and_values.length; i += 2 )
			parameters.put(names_and_values[i], names_and_values[i + 1]);
		parameters.put("parent", parent.getId());
		parameters.put("relation", relation);
		return fresh(Ima_test_application.create(parameters).id());
	}

	/// the record's view, as its configuration's "dialog" template renders it (fuml)
	private static ixrerix.XML_element view(Managed_document record)
	{
		return record.transform(record.configuration().getTemplate("dialog"), new HashMap<>()).getRootElement();
	}

	/// "Betreuer zuordnen" (Person_ui_node) with the broker chosen: the broker's view lists its customers
	@Test
	public void a_customer_is_assigned_to_another_broker() throws Exception
	{
		Broker other = create(BROKER, "Vorname", "Bernd", "Name", "Neu", "PLZ", "2", "Ort", "Ulm");
		Person customer = create(PERSON, "Vorname", "Carla", "Name", "Kundin");
		assertTrue(new net.evvemex.ima.gui.node.Person_ui_node(customer).assign_another_broker(other));
		assertEquals(List.of(customer.id()), fresh(other.id()).getRelational("Kunden").stream().map(Managed_document::id).toList());
		assertEquals("Kunden", view(fresh(other.id())).xpath_text("//Level[.//RelationTable/@name = 'Kunden']/@name"));
	}

	/// a letter to a customer (its level Briefe), printed from its view (cmd_print: Print_action
	/// with the printing its configuration names)
	@Test
	public void a_letter_is_written_and_printed() throws Throwable
	{
		Person customer = create(PERSON, "Vorname", "Dora", "Name", "Brief");
		Managed_document letter = add_to(customer, "Briefe", "Betreff", "Ihre Police", "Datum", "2026-03-04");
		assertTrue(letter instanceof Letter);
		assertEquals(customer.id(), ((Letter)letter).customer().get().id());

		net.evvemex.ima.gui.action.Print_action print = new net.evvemex.ima.gui.action.Print_action();
		print.setAsyncExecutionEnabled(false);
		print.putParameter(net.evvemex.ima.gui.action.Print_action.DOMAIN_OBJECT_TARGET, letter);
		assertTrue(print.execute());
		com.lowagie.text.pdf.PdfReader reader = new com.lowagie.text.pdf.PdfReader(print.last_printout().get().getAbsolutePath());
		String page = new com.lowagie.text.pdf.parser.PdfTextExtractor(reader).getTextFromPage(1);
		reader.close();
		assertTrue(page, page.contains("Ihre Police"));
		// its printout kept in the customer's archive, listed by its name and date
		managed_data.Managed_fetch_request.ManagedDocumentFetchRequest<Managed_document> archived =
			new managed_data.Managed_fetch_request.ManagedDocumentFetchRequest<>("Document");
		archived.add(new fad.swingXt.binding.data.Predicate("Kunde", "eq", customer.id().absolute_id()));
		Managed_document printout = fresh(archived.execute().get(0).id());
		assertFalse(printout.xpath_val("/Document/Name").isEmpty());
		assertFalse(printout.xpath_val("/Document/Datum").isEmpty());
		// with the checksum of the archived file
		assertEquals(fad.util.io.Files.md5_digest_string(fad.timemachine.INTimeMachine.getInstance().getRevision(printout.getId(), "pdf", 1)),
			printout.xpath_val("/Document/Checksum/Value"));
	}

	/// a mail of two paragraphs (its Body's markup as its view's TextPane writes it), printed (Drucken): its
	/// data sheet shows the text of each paragraph beside its subject
	@Test
	public void a_mail_is_printed_with_its_text() throws Throwable
	{
		Mail_outgoing mail = (Mail_outgoing)Ima_test_application.create(new HashMap<>(Map.of("config", OUTGOING)));
		mail.set("Subject", "Angebot");
		ixrerix.XML_element body = mail.xml_root_element().emplace_element("Body").append_element("html").append_element("body");
		body.append_element("p").setText("Guten Tag,");
		body.append_element("p").setText("anbei das Angebot.");
		assertTrue(mail.store(File_line.file_line("printed mail")));

		net.evvemex.ima.gui.action.Print_action print = new net.evvemex.ima.gui.action.Print_action();
		print.setAsyncExecutionEnabled(false);
		print.putParameter(net.evvemex.ima.gui.action.Print_action.DOMAIN_OBJECT_TARGET, fresh(mail.id()));
		assertTrue(print.execute());
		com.lowagie.text.pdf.PdfReader reader = new com.lowagie.text.pdf.PdfReader(print.last_printout().get().getAbsolutePath());
		String page = new com.lowagie.text.pdf.parser.PdfTextExtractor(reader).getTextFromPage(1);
		reader.close();
		assertTrue(page, page.contains("Angebot") && page.contains("Guten Tag,") && page.contains("anbei das Angebot."));
	}

	/// a customer's contract, printed: its level Archiv lists the printout, which IMA_printing links as Source
	@Test
	public void a_printed_contract_lists_its_printout_in_its_archive() throws Throwable
	{
		Person customer = create(PERSON, "Vorname", "Paula", "Name", "Druck");
		Managed_document contract = fresh(create(CONTRACT, "Nummer", "V-70", "Beginn", "01.01.2027", "parent", customer.getId(), "relation", "Vertraege").id());
		net.evvemex.ima.gui.action.Print_action print = new net.evvemex.ima.gui.action.Print_action();
		print.setAsyncExecutionEnabled(false);
		print.putParameter(net.evvemex.ima.gui.action.Print_action.DOMAIN_OBJECT_TARGET, contract);
		assertTrue(print.execute());
		// the level's query as Relation_table_node reads it
		String query = view(fresh(contract.id())).xpath_elem("//RelationTable[@name = 'Archiv']/query").serialize().replaceAll("</?query>", "");
		assertEquals(1, store.queryDocument(query).xpath("/*/Document[References/Reference[@relation = 'Source']/@id = '" + contract.getId() + "']").size());
	}

	/// a company printed (Drucken): IMA_printing takes it as the customer by its type, so its level Archiv lists the printout
	@Test
	public void a_printed_company_lists_its_printout_in_its_archive() throws Throwable
	{
		Managed_document company = create(COMPANY, "Name", "Druck GmbH");
		net.evvemex.ima.gui.action.Print_action print = new net.evvemex.ima.gui.action.Print_action();
		print.setAsyncExecutionEnabled(false);
		print.putParameter(net.evvemex.ima.gui.action.Print_action.DOMAIN_OBJECT_TARGET, company);
		assertTrue(print.execute());
		String query = view(fresh(company.id())).xpath_elem("//RelationTable[@name = 'Archiv']/query").serialize().replaceAll("</?query>", "");
		assertEquals(1, store.queryDocument(query).xpath("/*/Document[@description = 'Firmendaten']").size());
	}

	/// a second asset of an owner's group gets the next number (Asset.obtain_new_asset_number) once
	/// it is transformed with its owner
	@Test
	public void assets_of_a_group_are_numbered() throws Exception
	{
		Person owner = create(PERSON, "Vorname", "Emil", "Name", "Eigner");
		Managed_document first = add_to(owner, "Eigentum", "Group", "Sachversicherungen/Hausrat.xml", "Bezeichnung", "Wohnung");
		assertEquals("Hausrat: Wohnung", first.xpath_val("/Asset/@description"));
		Managed_document second = add_to(owner, "Eigentum", "Group", "Sachversicherungen/Hausrat.xml", "Bezeichnung", "Keller");
		// opened (its view transforms it), edited and stored
		Managed_document opened = Managed_document.load(second.id());
		opened.transform(true, new HashMap<>());
		opened.set("Wert", "1000");
		assertTrue(opened.store(File_line.file_line("asset")));
		assertEquals("Hausrat 2: Keller", fresh(second.id()).xpath_val("/Asset/@description"));
		assertEquals("Hausrat: Wohnung", fresh(first.id()).xpath_val("/Asset/@description"));
		// the first, opened and stored again, keeps no number (the next one of its group is not its own)
		opened = Managed_document.load(first.id());
		opened.transform(true, new HashMap<>());
		opened.set("Wert", "500");
		assertTrue(opened.store(File_line.file_line("asset")));
		assertEquals("Hausrat: Wohnung", fresh(first.id()).xpath_val("/Asset/@description"));
		assertEquals("", fresh(first.id()).xpath_val("/Asset/Nummer"));
	}

	/// the asset view offers the groups in the form Asset reads them (entity_caption): a group chosen names
	/// the asset
	@Test
	public void the_asset_view_offers_the_groups_asset_reads() throws Exception
	{
		Managed_document asset = add_to(create(PERSON, "Name", "Gruppe"), "Eigentum", "Bezeichnung", "Keller");
		List<ixrerix.XML_node> groups = view(asset).xpath("//ComboBox[@path = '/Asset/Group']/Item[@name != '']");
		assertFalse(groups.isEmpty());
		for ( ixrerix.XML_node group : groups )
		{
			asset.set("Group", ((ixrerix.XML_element)group).attr_val("name"));
			assertEquals(group.text(), ((Asset)asset).entity_caption());
		}
	}

	/// the commands the UI nodes keep out of their popups are buttons of the record's view
	@Test
	public void the_views_offer_their_records_commands() throws Exception
	{
		Managed_document evb = create(EVB, "Nummer", "E-1");
		List<String> commands = new ArrayList<>();
		for ( ixrerix.XML_node command : view(evb).xpath("//Button/@command") )
			commands.add(command.text());
		assertTrue(commands.toString(), commands.containsAll(List.of("cmd_evb_get", "cmd_online_calculation", "cmd_release",
			"cmd_contract_status", "cmd_issue_contracts", "cmd_archive", "cmd_send_transfer_mail", "cmd_print")));
		Managed_document person = create(PERSON, "Name", "Wandel");
		assertEquals("action:cmd_swap_customer_type?source_id=" + java.net.URLEncoder.encode(person.getId(), java.nio.charset.StandardCharsets.UTF_8),
			view(person).xpath_text("//TextPane[@id = 'commands-links']//a[1]/@href"));
	}
}
