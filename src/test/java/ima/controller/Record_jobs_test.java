package ima.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fad.swingXt.binding.data.Predicate;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import managed_data.File_line;
import managed_data.Incomplete_document_error;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_fetch_request;
import managed_data.Managed_ui_document;
import managed_data.XMLDB_persistent_store;

import net.evvemex.data.Import_handler;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ixrerix.XML_node;
import ixrerix.Xml;

/**
 * The jobs on customers and their records, through the records' controllers and the configurations
 * shipped in src/main/resources/evvemex/ima, against a real embedded eXist database in a temporary
 * folder (one database a JVM).
 */
public class Record_jobs_test
{
	static final String PERSON = "evvemex/ima/person/1.2/config.xml";
	static final String COMPANY = "evvemex/ima/company/1.1/config.xml";
	static final String CONTRACT = "evvemex/ima/contract/1.1/config.xml";

	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	private static XMLDB_persistent_store store;
	private static Managed_context context;

	@BeforeClass
	public static void open() throws Exception
	{
		store = Ima_test_application.start(tmp.newFolder("ima"));
		context = Managed_context.getDefaultContext();
	}

	/// Create_action (cmd_create) as it makes a record: from the action's parameters (config, parent,
	/// relation, field values), then stored; past its window lookup

	private static Map<Object, Object> parameters(String... names_and_values)
	{
		Map<Object, Object> parameters = new HashMap<>();
		for ( int i = 0; i < names_and_values.length; i += 2 )
			if ( names_and_values[i + 1] != null )
				parameters.put(names_and_values[i], names_and_values[i + 1]);
		return parameters;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Managed_document> T create(String config, String... names_and_values) throws Exception
	{
		Map<Object, Object> parameters = parameters(names_and_values);
		parameters.put("config", config);
		return (T)Ima_test_application.create(parameters);
	}

	/// the record's model transform (its check), as its view runs it
	private static Managed_document checked(Managed_document document)
	{
		document.transform(true, new HashMap<>());
		return document;
	}

	private static Managed_document fresh(Managed_document_id id) throws Exception
	{
		return store.load(id, null, Managed_document.StateType.RICH);
	}

	private static List<String> names_found(String entity, String field, String op, String value) throws Exception
	{
		Managed_fetch_request<Managed_document_id> request = new Managed_fetch_request.ManagedIdFetchRequest(entity);
		request.add(new Predicate(field, op, value));
		List<String> names = new ArrayList<>();
		for ( Managed_document_id id : store.execute(request) )
			names.add((String)fresh(id).get("Name"));
		return names;
	}

	/// what the program's Create_action (cmd_create, as New_action builds a record) adds under a relation of the parent
	private static Managed_document add_to(Managed_document parent, String relation, String config, String... fields) throws Exception
	{
		Map<Object, Object> params = parameters(fields);
		params.put("parent", parent.getId());
		params.put("relation", relation);
		if ( config != null )
			params.put("config", config);
		int before = fresh(parent.id()).getRelational(relation).size();
		Managed_document added = Ima_test_application.create(params);
		List<Managed_document_id> related = new ArrayList<>();
		for ( Managed_document document : fresh(parent.id()).getRelational(relation) )
			related.add(document.id());
		assertEquals(before + 1, related.size());
		assertTrue(related.contains(added.id()));
		return fresh(added.id());
	}

	/// the record's view as its configuration's "dialog" template renders it (fuml)
	private static Managed_document view(Managed_document document, String level) throws Exception
	{
		Map<Object, Object> params = new HashMap<>();
		params.put(Managed_ui_document.LEVEL_PARAM_KEY, level);
		return new Managed_document(document.configuration(), document.id())
		{
			{
				xml_root_element(document.transform(document.configuration().getTemplate("dialog"), params).getRootElement());
			}
		};
	}

	@Test
	public void create_a_person_and_a_company_fill_and_save() throws Exception
	{
		Person person = create(PERSON, "Vorname", "Erika", "Name", "Mustermann", "Strasse", "Hauptstraße", "PLZ", "50667", "Ort", "Köln");
		Company company = create(COMPANY, "Name", "Muster GmbH", "Ort", "Bonn");

		Managed_document p = fresh(person.id());
		assertTrue(p instanceof Person);
		assertEquals("Köln", p.get("Ort"));
		assertEquals("Hauptstraße", p.get("Strasse"));
		assertEquals(PERSON, p.xpath_val("/Person/@config"));
		assertEquals("Erika Mustermann", checked(p).xpath_val("/Person/@description"));
		Managed_document c = fresh(company.id());
		assertTrue(c instanceof Company);
		assertEquals("Bonn", c.get("Ort"));
		assertEquals("Muster GmbH", checked(c).xpath_val("/Company/@description"));
	}

	@Test
	public void find_them_again_by_name() throws Exception
	{
		create(PERSON, "Vorname", "Hans", "Name", "Findling");
		create(COMPANY, "Name", "Findling AG");
		assertEquals(List.of("Findling"), names_found("Person", "Name", "eq", "Findling"));
		assertEquals(List.of("Findling AG"), names_found("Company", "Name", "like", "findling"));
	}

	@Test
	public void open_one_and_change_it() throws Exception
	{
		Person person = create(PERSON, "Vorname", "Otto", "Name", "Umzug", "Ort", "Ulm");
		Managed_document opened = fresh(person.id());
		// its view: the fields bound to the record's nodes
		Managed_document view = view(opened, "Grunddaten");
		assertEquals("Ulm", view.xpath_text("//Level[@name = 'Grunddaten']//TextField[@path = '/Person/Ort']"));
		// the birthday's field is a date field (its binding keeps 12.03.1970 as 1970-03-12, as the vCard export reads it)
		assertEquals(1, view.xpath("//Level[@name = 'Grunddaten']//DatePanel[@path = '/Person/Geboren']").size());
		opened.set("Ort", "Augsburg");
		opened.set("Vorname", "Ottilie");
		assertTrue(opened.store(File_line.file_line("change")));
		Managed_document changed = fresh(person.id());
		assertEquals("Augsburg", changed.get("Ort"));
		assertEquals("Ottilie", changed.get("Vorname"));
		assertEquals("Ottilie Umzug", checked(changed).xpath_val("/Person/@description"));
	}

	/// a birthday typed into a new person's date field ("Neue Person") is kept: the view's record has the Geboren its
	/// DateBinding resolves (Abstract_binding.updateXmlNode) and writes the date into (push: set_model_value)
	@Test
	public void a_birthday_typed_into_a_new_person_is_kept() throws Exception
	{
		Managed_document person = create(PERSON);
		Managed_ui_document view = person.create_ui_document(null, "dialog", new HashMap<>());
		view.transform();
		assertNotNull(person.xpath_elem("/Person/Geboren"));
		view.set_model_value("/Person/Geboren", "1985-05-12");
		assertTrue(person.store(File_line.file_line("birthday")));
		assertEquals("1985-05-12", fresh(person.id()).xpath_val("/Person/Geboren"));
	}

	/// a new customer (Neue Person, Neue Firma) is the current broker's: its check gives it the broker as its Betreuer,
	/// so it is on the broker's Kunden level; one given another broker by Betreuer zuordnen keeps that one when stored again
	@Test
	public void a_new_customer_is_the_current_brokers() throws Exception
	{
		Broker broker = create("evvemex/ima/broker/1.1/config.xml", "Name", "Makler Eins");
		Broker other = create("evvemex/ima/broker/1.1/config.xml", "Name", "Makler Zwei");
		Preferences.app_preferences().current_broker(broker);
		Person person = create(PERSON, "Name", "Betreut");
		Company company = create(COMPANY, "Name", "Betreut AG");
		List<Managed_document_id> customers = new ArrayList<>();
		for ( Managed_document customer : fresh(broker.id()).getRelational("Kunden") )
			customers.add(customer.id());
		assertTrue(customers.toString(), customers.containsAll(List.of(person.id(), company.id())));

		new net.evvemex.ima.gui.node.Person_ui_node(person).assign_another_broker(other);
		Managed_document changed = fresh(person.id());
		changed.set("Ort", "Bonn");
		assertTrue(changed.store(File_line.file_line("change")));
		assertEquals(List.of(other.getId()), fresh(person.id()).xpath("/Person/References/Reference[@relation = 'Betreuer']/@id")
			.stream().map(XML_node::text).toList());
	}

	/// the ids in the list of one level of the record's view: its RelationTable's query, run as
	/// Relation_table_node runs it (the rows are the result's children)
	private static List<String> listed(Managed_document record, String level) throws Exception
	{
		Managed_document view = view(fresh(record.id()), level);
		assertEquals(level, view.xpath_val("//Wizard/@currentLevel"));
		ixrerix.XML_element table = view.xpath_elem("//Level[@name = '" + level + "']//RelationTable");
		assertNotNull(level, record.configuration().getRelationInfo(table.attr_val("name")));
		String query = table.xpath_elem("query").serialize();
		query = query.split("<query>")[1].split("</query>")[0];
		// a customer's contracts, notes and documents: in the form the SQL store translates
		if ( List.of("Vertraege", "Beratungen", "archive").contains(level) && record instanceof Person )
			assertTrue(query, managed_data.SQLTranslator.TranslateSQL(query).contains("WHERE"));
		List<String> ids = new ArrayList<>();
		for ( ixrerix.XML_element row : context.getFirstQueryService().queryDocument(query).getRootElement().child_elements() )
			ids.add(row.attr_val("id"));
		return ids;
	}

	@Test
	public void contract_damage_and_note_of_a_customer_are_in_its_lists() throws Exception
	{
		Person customer = create(PERSON, "Vorname", "Karl", "Name", "Kunde");

		Managed_document contract = add_to(customer, "Vertraege", CONTRACT, "Nummer", "V-1", "Beginn", "2026-01-01", "Status", "vertrag");
		assertTrue(contract instanceof Contract);
		assertEquals("V-1", contract.get("Nummer"));
		Managed_document damage = add_to(customer, "Schaeden", null, "Nummer", "S-1", "Datum", "2026-02-01");
		assertTrue(damage instanceof Damage);
		Managed_document note = add_to(customer, "Notizen", null, "Notiz", "Rückruf erbeten");
		assertTrue(note instanceof Memo);
		assertEquals("Rückruf erbeten", ((Memo)note).get("Notiz"));

		// each points back at its customer
		assertEquals(customer.id(), contract.relation_first("Kunde").id());
		assertEquals(customer.id(), damage.relation_first("Kunde").id());

		// and the customer's view lists each on its level, as its table queries them
		assertEquals(List.of(contract.getId()), listed(customer, "Vertraege"));
		assertEquals(List.of(damage.getId()), listed(customer, "Schaeden"));
		assertEquals(List.of(note.getId()), listed(customer, "Notizen"));
		assertEquals(List.of(), listed(customer, "Wiedervorlagen"));
		assertEquals(List.of(), listed(customer, "Beratungen"));
	}

	/// a note naming a file of the working folder takes its content; one naming a file outside it keeps its text
	@Test
	public void a_note_naming_a_file_takes_its_content_only_from_the_working_folder() throws Exception
	{
		Person customer = create(PERSON, "Vorname", "Nina", "Name", "Notiz");
		File outside = tmp.newFile("Notiz.txt");
		Files.writeString(outside.toPath(), "Rückruf erbeten");
		assertEquals(outside.getPath(), ((Memo)add_to(customer, "Notizen", null, "Notiz", outside.getPath())).get("Notiz"));
		Files.writeString(new File("target", "Notiz.txt").toPath(), "Termin am Montag");
		assertEquals("Termin am Montag", ((Memo)add_to(customer, "Notizen", null, "Notiz", "target/Notiz.txt")).get("Notiz"));
	}

	/// a contract made on the customer's Vertraege level (Relation_component_base.doCreate: the relation's
	/// createDocument, stored from its view) is an application (status antrag), listed on that level
	@Test
	public void a_contract_made_on_the_customers_level_is_an_application() throws Exception
	{
		Person customer = create(PERSON, "Vorname", "Nora", "Name", "Neu");
		Managed_document contract = customer.relation_info("Vertraege").createDocumentByPath(CONTRACT, customer, customer.getId(), "Kunde");
		contract.set("Beginn", "2027-01-01");
		contract.setChanged(true);
		assertTrue(contract.store(File_line.file_line("view")));
		assertEquals("antrag", fresh(contract.id()).get("Status"));
		assertEquals(List.of(contract.getId()), listed(customer, "Vertraege"));
	}

	/// each other kind made there by its "▾" (Vertragsbündel, Depot, online, Web) is an application as well
	@Test
	public void each_kind_made_on_the_customers_level_is_an_application() throws Exception
	{
		Person customer = create(PERSON, "Vorname", "Vera", "Name", "Viele");
		List<String> made = new ArrayList<>();
		for ( String kind : List.of("buendel/1.1", "depot/1.1", "remote/1", "web/1") )
		{
			Managed_document contract = customer.relation_info("Vertraege").createDocumentByPath("evvemex/ima/contract/" + kind + "/config.xml", customer, customer.getId(), "Kunde");
			contract.set("Beginn", "2027-01-01");
			contract.setChanged(true);
			assertTrue(kind, contract.store(File_line.file_line("view")));
			assertEquals(kind, "antrag", fresh(contract.id()).get("Status"));
			made.add(contract.getId());
		}
		assertEquals(made.stream().sorted().toList(), listed(customer, "Vertraege").stream().sorted().toList());
	}

	/// a customer's depots (Person.depots, which "Depots abrufen" matches the fetched depots against) are its own
	@Test
	public void a_customers_depots_are_its_own() throws Exception
	{
		List<Person> customers = List.of(create(PERSON, "Vorname", "Dora", "Name", "Depot"), create(PERSON, "Name", "Anders"));
		List<String> made = new ArrayList<>();
		for ( Person customer : customers )
		{
			Managed_document depot = customer.relation_info("Vertraege").createDocumentByPath("evvemex/ima/contract/depot/1.1/config.xml", customer, customer.getId(), "Kunde");
			depot.add_reference("Sparte", "/db/ima/Class/Depots.xml");
			assertTrue(depot.store(File_line.file_line("depot")));
			made.add(depot.getId());
		}
		assertEquals(List.of(made.get(0)), customers.get(0).depots().stream().map(Managed_document::getId).toList());
	}

	private static FollowUp follow_up(Managed_document customer, String subject, LocalDate due) throws Exception
	{
		Map<Object, Object> params = parameters("Betreff", subject, "Status", "vorlage", "Wiedervorlage", due.toString());
		params.put("parent", customer.getId());
		params.put("relation", "Wiedervorlagen");
		FollowUp follow_up = (FollowUp)fresh(Ima_test_application.create(params).id());
		assertEquals(customer.id(), follow_up.relation_first("Kunde").id());
		return follow_up;
	}

	@Test
	public void a_follow_up_comes_due() throws Exception
	{
		Person customer = create(PERSON, "Titel", "Dr.", "Vorname", "Frieda", "Name", "Frist");
		FollowUp due = follow_up(customer, "Police prüfen", LocalDate.now());
		FollowUp later = follow_up(customer, "Später", LocalDate.now().plusDays(7));
		assertEquals("Dr. Frieda Frist", due.get("person_full_name"));
		assertEquals("offen", due.get("Status-Text"));

		// the query of IMA_app_advisor.followup_notification
		String query = "for $r in collection('ima/FollowUp')/FollowUp"
			+ "[Status = 'vorlage']"
			+ "[Wiedervorlage <= '" + LocalDate.now() + "']"
			+ "return $r";
		List<String> ids = new ArrayList<>();
		for ( XML_node node : context.getFirstQueryService().queryDocuments(query) )
			ids.add(((ixrerix.XML_element)node).attr_val("id"));
		assertTrue(ids.contains(due.id().absolute_id()));
		assertFalse(ids.contains(later.id().absolute_id()));
		// both are on the customer's follow-up level
		assertEquals(2, listed(customer, "Wiedervorlagen").size());

		due.flagAsChecked();
		assertTrue(due.store(File_line.file_line("done")));
		assertEquals("erledigt", fresh(due.id()).get("Status-Text"));
	}

	@Test
	public void import_a_vcard() throws Exception
	{
		new Import_handler().import_vcard("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Karte;Vera;;;\r\nFN:Vera Karte\r\n"
			+ "ADR;TYPE=HOME:;;Lindenweg 7;Münster;;48143;Deutschland\r\nTEL;TYPE=CELL:0170 555\r\n"
			+ "EMAIL:vera@example.org\r\nEND:VCARD\r\n");
		Managed_fetch_request<Managed_document_id> request = new Managed_fetch_request.ManagedIdFetchRequest("Person");
		request.add(new Predicate("Name", "eq", "Karte"));
		List<Managed_document_id> found = store.execute(request);
		assertEquals(1, found.size());
		Managed_document person = fresh(found.get(0));
		assertTrue(person instanceof Person);
		assertEquals("Vera", person.get("Vorname"));
		assertEquals("Lindenweg", person.get("Strasse"));
		assertEquals("7", person.get("Hausnummer"));
		assertEquals("48143", person.get("PLZ"));
		assertEquals("0170 555", person.get("Mobil"));
		assertEquals("vera@example.org", person.get("E-Mail"));
		// stored through the context: the time machine, which a backup packs, holds it
		assertTrue(fad.timemachine.INTimeMachine.getInstance().getRevision(person.id().toString(), "xml", 1).isFile());
	}

	/// the file imported into the customer's archive view (its filter names the customer)
	private static void archive(Managed_document customer, File file) throws Exception
	{
		Archive_main_view archive = new Archive_main_view();
		archive.id(new Managed_document_id());
		archive.xml_root_element(Xml.load("<Archive><Temp><Filters><Filter name='object_id'>" + customer.getId()
			+ "</Filter></Filters></Temp></Archive>", Xml.DocumentType.JAXP_TREE).getRootElement());
		new Import_handler().import_file(file, archive);
	}

	@Test
	public void put_a_file_into_a_customers_archive() throws Exception
	{
		Person customer = create(PERSON, "Vorname", "Anna", "Name", "Archiv");
		File file = tmp.newFile("Police.pdf");
		Files.writeString(file.toPath(), "%PDF-1.4 test");
		archive(customer, file);

		List<Managed_document> documents = fresh(customer.id()).getRelational("Archiv");
		assertEquals(1, documents.size());
		Managed_document document = fresh(documents.get(0).id());
		assertEquals("Police.pdf", document.get("Name"));
		assertEquals("pdf", document.get("FileType"));
		assertEquals(file.getAbsolutePath(), document.get("Dateipfad"));
		assertEquals(customer.getId(), ((net.evvemex.xml.om.types.Archive_document)document).get_customer_id());
		// its file, as the record hands it on (its id goes into a revision: URI encoded)
		assertEquals("%PDF-1.4 test", Files.readString(((net.evvemex.xml.om.types.Archive_document)document).file(1).toPath()));
		// on the customer's archive level
		assertEquals(List.of(document.getId()), listed(customer, "archive"));
		// its view saves it elsewhere (cmd_save_docs with its id)
		String save = document.transform(document.configuration().getTemplate("dialog"), new java.util.HashMap<>())
			.getRootElement().xpath_text("//a[starts-with(@href, 'action:cmd_save_docs?')]/@href");
		assertEquals(document.getId(), java.net.URLDecoder.decode(save.substring(save.indexOf("ids=") + 4), java.nio.charset.StandardCharsets.UTF_8));
	}

	/// "Exportieren (mit Archivdokumenten)": the customer's .imafile (Contact_base_ui_node.createFile, an
	/// encrypted zip) holds the records that point at it and its archive document's file, byte for byte
	@Test
	public void export_a_customer_with_its_records() throws Exception
	{
		// as the program's start sets it (SystemUtil.configureStandardBehaviours)
		Xml.standardEncoding = "ISO-8859-15";
		Person customer = create(PERSON, "Vorname", "Erna", "Name", "Export");
		List<String> records = new ArrayList<>();
		records.add(add_to(customer, "Vertraege", CONTRACT, "Nummer", "E-1", "Beginn", "2026-01-01", "Status", "vertrag").getId());
		records.add(add_to(customer, "Schaeden", null, "Nummer", "ES-1").getId());
		records.add(add_to(customer, "Notizen", null, "Notiz", "exportiert").getId());
		records.add(follow_up(customer, "Export", LocalDate.now()).getId());
		records.add(add_to(customer, "Briefe", null, "Betreff", "Export").getId());
		records.add(add_to(customer, "Eigentum", null, "Bezeichnung", "Auto").getId());
		File file = tmp.newFile("Export.pdf");
		byte[] pdf = new byte[260];
		for ( int i = 0; i < pdf.length; i++ )
			pdf[i] = i < 4 ? (byte)"%PDF".charAt(i) : (byte)i;
		Files.write(file.toPath(), pdf);
		archive(customer, file);
		String document = fresh(customer.id()).getRelational("Archiv").get(0).getId();

		net.evvemex.ima.gui.node.Person_ui_node node = new net.evvemex.ima.gui.node.Person_ui_node(customer);
		node.setProcessingNodes(List.of(node));
		Map<String, byte[]> entries = new HashMap<>();
		try ( java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(fad.swingXt.node.Managed_document_ui_node
			.createStringEncrypter().getDecryptingInputStream(new java.io.FileInputStream(node.createFile(true, null)))) )
		{
			for ( java.util.zip.ZipEntry entry; (entry = zip.getNextEntry()) != null; )
				entries.put(entry.getName(), zip.readAllBytes());
		}
		List<String> exported = new ArrayList<>();
		for ( ixrerix.XML_element record : Xml.load(new String(entries.get("data.xml"), Xml.standardEncodingCharset()),
			Xml.DocumentType.JAXP_TREE).getRootElement().child_elements() )
			exported.add(record.attr_val("id"));
		records.add(customer.getId());
		records.add(document);
		assertTrue(exported.toString(), exported.containsAll(records));
		assertTrue(java.util.Arrays.equals(pdf, entries.get("ext.pdf" + document)));
	}

	@Test
	public void delete_a_record_with_what_hangs_on_it() throws Exception
	{
		Company customer = create(COMPANY, "Name", "Weg GmbH");
		Managed_document contract = add_to(customer, "Vertraege", CONTRACT, "Nummer", "V-9", "Beginn", "2026-03-01");
		Managed_document unrelated = create(PERSON, "Name", "Bleibt");

		Managed_document.remove(customer.id(), File_line.file_line("delete"));

		assertNull(store.xml_resource(customer.id()));
		assertNull(fresh(customer.id()));
		// the customer's contracts go with it (relation Vertraege: delete="cascade")
		assertNull(store.xml_resource(contract.id()));
		assertNotNull(fresh(unrelated.id()));
	}

	/// a person with two children, read without its XML tree as lists read it, writes both Kinder references again
	@Test
	public void a_record_read_thin_keeps_each_reference_of_a_relation() throws Exception
	{
		Person parent = create(PERSON, "Name", "Eltern");
		parent.add_reference("Kinder", create(PERSON, "Name", "Kind Eins").getId());
		parent.add_reference("Kinder", create(PERSON, "Name", "Kind Zwei").getId());
		assertTrue(parent.store(File_line.file_line("children")));
		String xml = store.load(parent.id(), null, Managed_document.StateType.THIN).toXml();
		assertEquals(2, Xml.load(xml, Xml.DocumentType.JAXP_TREE).xpath("/Person/References/Reference[@relation = 'Kinder']").size());
	}

	@Test
	public void an_empty_required_field_is_refused() throws Exception
	{
		Managed_document person = checked(create(PERSON, "Vorname", "Ohne"));
		assertFalse(person.complete());
		assertEquals("false", person.xpath_val("/Person/Name/@complete"));
		try
		{
			person.throw_exception_if_incomplete();
			fail();
		}
		catch ( Incomplete_document_error expected )
		{
		}
		// the view marks the field
		assertEquals("Pflichtfeld", view(person, "Grunddaten").xpath_text("//TextField[@path = '/Person/Name']/@tooltip"));

		person.set("Name", "Mit");
		assertTrue(checked(person).complete());
	}
}
