/*
 * Integration tests for customer data jobs, run against one store that open() starts in a
 * temporary folder and close() shuts after the last test. Most tests build their own records with
 * create(), drive a dialog view or an action as the window would, and then check what was stored.
 * They check stored data by reloading it with fresh(), which drops the cached instance first. When
 * a dialog offers an action, link() reads that action's parameters from the rendered view's
 * "action:" link, and the test passes them on to the action unchanged.
 */
package ima.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fad.swingXt.action.Swing_action;

import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_ui_document;
import managed_data.XMLDB_persistent_store;

import net.evvemex.ima.gui.action.Merge_action;
import net.evvemex.ima.gui.action.Move_data_action;
import net.evvemex.ima.gui.action.TransferReferenceAction;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import galteza.io.Virtual_file;

import ixrerix.XML_element;

/**
 * The jobs on the data of customers, through the dialogs of src/main/resources/evvemex/ima/app and the
 * program's actions: merge two customers, move the data of one customer to another, the document
 * inspector, a preference kept over a restart.
 */
public class Data_jobs_test
{
	/**
	 * Configuration paths given to create() for customers and their contracts.
	 */
	static final String PERSON = "evvemex/ima/person/1.2/config.xml";
	static final String CONTRACT = "evvemex/ima/contract/1.1/config.xml";

	/**
	 * Holds the home folder, the store and the test files for the whole class; JUnit deletes it
	 * after close() has run.
	 */
	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by every test, so records from earlier tests stay in it; tests tell their records
	 * apart by distinct names and numbers.
	 */
	private static XMLDB_persistent_store store;

	@BeforeClass
	public static void open() throws Exception
	{
		// Points user.home into the temporary folder, so anything the program resolves against the
		// home directory lands there too.
		System.setProperty("user.home", tmp.newFolder("home").getAbsolutePath());
		store = Ima_test_application.start(tmp.newFolder("ima"));
		// Each pair is an entity name followed by its configuration path, registered with the file
		// resolver so these four entities can be resolved.
		for ( String[] entity : new String[][] { { "Mail", "evvemex/ima/mail/1.1/config.xml" },
			{ "News", "evvemex/ima/news/1.1/config.xml" }, { "License", "evvemex/ima/license/1.1/config.xml" },
			{ "Preferences", "evvemex/ima/preferences/1.1/config.xml" } } )
			Managed_configuration.file_resolver().addEntityToPathMapping(entity[0], entity[1]);
	}

	@AfterClass
	public static void close() throws Exception
	{
		// Null when open() failed before the store was started; the check keeps that failure from
		// being hidden by a NullPointerException here.
		if ( store != null )
			store.close();
	}

	/**
	 * Takes fields as name/value pairs: even indexes are names, odd indexes are values. "Kunde"
	 * becomes a reference instead of a field, so create(CONTRACT, "Nummer", "V-77", "Kunde", id)
	 * sets Nummer and links the customer. An odd count throws ArrayIndexOutOfBoundsException at
	 * fields[i + 1].
	 */
	private static Managed_document create(String config, String... fields) throws Exception
	{
		Managed_document document = Managed_configuration.config_by_path(config).create();
		// The document is turned RICH before any field is set on it.
		document.turn_into(Managed_document.StateType.RICH);
		for ( int i = 0; i < fields.length; i += 2 )
			if ( fields[i].equals("Kunde") )
				document.add_reference("Kunde", fields[i + 1]);
			else
				document.set(fields[i], fields[i + 1]);
		// Assigned and marked changed before store(); the assertion fails the test if store()
		// reports false.
		document.assign();
		document.setChanged(true);
		assertTrue(document.store(File_line.file_line("create")));
		return document;
	}

	private static Managed_document fresh(Managed_document document) throws Exception
	{
		// Without the deregister, the load could hand back the cached in-memory object, and the
		// asserts would check unsaved state instead of what the store holds.
		Managed_context.getDefaultContext().deregister(document.id());
		return store.load(document.id(), null, Managed_document.StateType.RICH);
	}

	/// the parameters of the first "action:" link of a view's HTML
	private static Map<Object, Object> link(XML_element view, String command) throws Exception
	{
		// Only the first link whose href begins with "action:<command>?" is used; an empty result
		// means the view offers no such link.
		String href = view.xpath_text("(//a[starts-with(@href, 'action:" + command + "?')])[1]/@href");
		assertTrue(command, !href.isEmpty());
		Map<Object, Object> parameters = new HashMap<>();
		// Splits the query after '?' on '&', then splits each pair at its first '=' and
		// URL-decodes the value as UTF-8. For example, "base_id=%2Fdb%2Fima" gives base_id ->
		// "/db/ima". A pair without '=' throws StringIndexOutOfBoundsException, and a repeated key
		// keeps its last value.
		for ( String pair : href.substring(href.indexOf('?') + 1).split("&") )
			parameters.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
		return parameters;
	}

	/**
	 * Lets relation lists be compared by id, independent of which document instances were loaded.
	 */
	private static List<managed_data.Managed_document_id> ids(List<Managed_document> documents)
	{
		List<managed_data.Managed_document_id> ids = new java.util.ArrayList<>();
		for ( Managed_document document : documents )
			ids.add(document.id());
		return ids;
	}

	/**
	 * Renders the configuration's "dialog" template on the document and returns the root of the
	 * result.
	 */
	private static XML_element dialog(Managed_document document, Map<Object, Object> parameters)
	{
		return document.transform(document.configuration().getTemplate("dialog"), parameters).getRootElement();
	}

	@Test
	public void merge_two_customers() throws Throwable
	{
		// Same name on both customers, but different places; only the second customer has a phone,
		// and the contract belongs to it.
		Managed_document kept = create(PERSON, "Vorname", "Max", "Name", "Doppelt", "Ort", "Köln");
		Managed_document other = create(PERSON, "Vorname", "Max", "Name", "Doppelt", "Telefon", "0221 123", "Ort", "Kölle");
		Managed_document contract = create(CONTRACT, "Nummer", "V-77", "Beginn", "2026-01-01", "Kunde", other.id().absolute_id());

		// the merge dialog shows both and offers to keep either
		Managed_document dialog_document = Managed_document.create("evvemex/ima/app/merge/1.1/config.xml");
		dialog_document.turn_into(Managed_document.StateType.RICH);
		Map<Object, Object> parameters = new HashMap<>();
		parameters.put("merge_ids", List.of(kept.id().absolute_id(), other.id().absolute_id()));
		parameters.put("type", "person");
		Managed_ui_document dialog_view = dialog_document.create_ui_document(null, "dialog", parameters);
		dialog_view.transform(true);
		// as the window does, once more: a transform clears the parameters it ran with
		dialog_view.transform(true);
		XML_element view = dialog_view.xml_root_element();
		// The phone row is labelled Telefon-Privat; its third cell shows the value that only the
		// second customer has.
		assertEquals("0221 123", view.xpath_text("//tr[td[1] = 'Telefon-Privat']/td[3]"));
		// Rows whose values differ between the two customers get this background colour.
		assertEquals("#ffe0e0", view.xpath_text("//tr[td[1] = 'Ort']/@bgcolor"));
		Map<Object, Object> merge = link(view, "cmd_merge");
		assertEquals(kept.id().absolute_id(), merge.get("base_id"));
		assertEquals(other.id().absolute_id(), merge.get("filler_ids"));

		// The link joins the filler ids with ';', so they are split the same way before the merge.
		Merge_action.merge_docs((String)merge.get("base_id"), List.of(((String)merge.get("filler_ids")).split(";")), null);

		// The kept customer keeps its own Ort but gains the filler's Telefon; the filler itself is
		// gone from the store.
		Managed_document merged = fresh(kept);
		assertEquals("Köln", merged.get("Ort"));
		assertEquals("0221 123", merged.get("Telefon"));
		assertNull(store.xml_resource(other.id()));
		// the filler's contract is the kept customer's now
		assertEquals(List.of(contract.id()), ids(fresh(kept).getRelational("Vertraege")));
		// and it is stored as it was, in no namespace
		assertEquals("", fresh(contract).xml_root_element().xpath_text("namespace-uri()"));
	}

	/// two damages of one contract merged (Damage_ui_node's cmd_merge): the contract they share stays
	@Test
	public void merge_two_damages_of_one_contract() throws Throwable
	{
		Managed_document customer = create(PERSON, "Vorname", "Eva", "Name", "Schaden");
		Managed_document contract = create(CONTRACT, "Nummer", "V-88", "Beginn", "2026-01-01", "Kunde", customer.id().absolute_id());
		Managed_document[] damages = new Managed_document[2];
		for ( int i = 0; i < damages.length; i++ )
		{
			// Each damage is stored once by create() and then a second time after its contract
			// reference is added.
			damages[i] = create("evvemex/ima/damage/1.1/config.xml", "Kunde", customer.id().absolute_id());
			damages[i].add_reference("Vertrag", contract.id().absolute_id());
			assertTrue(damages[i].store(File_line.file_line("damage")));
		}

		Merge_action.merge_docs(damages[0].id().absolute_id(), List.of(damages[1].id().absolute_id()), null);

		// Only the merged-away damage is deleted; the shared contract survives, and the kept
		// damage still points at it.
		assertNull(store.xml_resource(damages[1].id()));
		assertNotNull(store.xml_resource(contract.id()));
		assertEquals(contract.id().absolute_id(), fresh(damages[0]).xpath_text("References/Reference[@relation = 'Vertrag']/@id"));
	}

	@Test
	public void an_archived_printout_is_named_by_its_printing() throws Throwable
	{
		// as IMA_printing archives a printout: the printing's name in Source, no Name
		Managed_document printout = Managed_configuration.config_by_path("evvemex/ima/document/1.1/config.xml").create();
		// The printout gets no Name field, only a Source element.
		printout.turn_into(Managed_document.StateType.RICH);
		printout.xml_root_element().append_element("Source").setText("Kundendaten");
		printout.add_reference("Kunde", create(PERSON, "Name", "Archiviert").id().absolute_id());
		printout.assign();
		printout.setChanged(true);
		assertTrue(printout.store(File_line.file_line("print")));
		// After reloading, both the Name field and the description come out as the Source text.
		assertEquals("Kundendaten", fresh(printout).get("Name"));
		assertEquals("Kundendaten", fresh(printout).description());
	}

	/// "Dokument speichern" (DocumentNode's cmd_save_docs) with no document chosen saves nothing, the second time too
	@Test
	public void saving_no_chosen_document_fails_each_time() throws Throwable
	{
		Managed_document document = create("evvemex/ima/document/1.1/config.xml", "Name", "Brief");
		// Looks the save action up by its command name on a node for the document.
		Swing_action save = new net.evvemex.ida.gui.node.DocumentNode(document).action("cmd_save_docs").get();
		assertFalse(save.execute(new HashMap<>()));
		// The second call shows that the first, failed call left nothing behind that would let a
		// later save succeed.
		assertFalse(save.execute(new HashMap<>()));
	}

	@Test
	public void a_vcard_holds_the_customers_numbers() throws Throwable
	{
		// A document created from the person configuration is cast to Person to reach the vCard
		// code.
		Person person = (Person)create(PERSON, "Vorname", "Vera", "Name", "Karte", "Telefon", "040 1", "Mobil", "0170 2",
			"Geburtsdatum", "1980-02-03", "Internet", "vera.example");
		// The vCard is written to a temporary file and read back as text.
		String card = java.nio.file.Files.readString(new net.evvemex.ima.gui.node.Person_ui_node(person).tmp_vcard_file(person).toPath());
		for ( String line : new String[] { "TEL;TYPE=pref:040 1", "TEL;TYPE=CELL:0170 2", "BDAY:1980-02-03", "URL:vera.example" } )
			assertTrue(card, card.contains(line));
	}

	@Test
	public void the_logo_is_filed_from_the_customization() throws Throwable
	{
		// A real 4×4 RGB PNG, so the filing step gets a readable image.
		java.io.File logo = tmp.newFile("logo.png");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", logo);
		// where the code keeps it: /db/ima/Config/customize.xml, with its configuration (Customize)
		Managed_document customize = Managed_context.getDefaultContext().load("/db/ima/Config/customize.xml");
		customize.turn_into(Managed_document.StateType.RICH);
		// Archive starts empty; after the transform it holds the id of the filed logo document.
		customize.xml_root_element().append_element("Archive");
		customize.xml_root_element().append_element("Temp").append_element("Logo_file").setText(logo.getAbsolutePath());
		customize.setChanged(true);
		// The transform files the image named in Temp/Logo_file and then clears that field, as the
		// last assertion checks.
		customize.transform(true);
		Managed_document filed = Managed_document.load(customize.xpath_text("/Config/Archive"));
		assertEquals("Logo", filed.xpath_text("/*/Typ"));
		assertEquals("", customize.xpath_text("/Config/Temp/Logo_file"));
	}

	/// the move dialog (Move_data) from the source to the target, with a record marked (or none)
	private static XML_element move_dialog(Managed_document from, Managed_document to, String checked) throws Exception
	{
		// The cast holds because the move_data configuration creates Move_data documents.
		Move_data move = (Move_data)Managed_document.create("evvemex/ima/app/move_data/1.1/config.xml");
		move.turn_into(Managed_document.StateType.RICH);
		Map<Object, Object> parameters = new HashMap<>();
		parameters.put("src_id", from.id().absolute_id());
		parameters.put("dst_id", to.id().absolute_id());
		// With no mark given, no "checked" parameter is passed at all.
		if ( checked != null )
			parameters.put("checked", checked);
		Managed_ui_document move_view = move.create_ui_document(null, "dialog", parameters);
		move_view.transform(true);
		// the element its target field writes into
		assertNotNull(move.xpath_elem("/MoveData/Target"));
		return move_view.xml_root_element();
	}

	@Test
	public void move_data_from_one_customer_to_another() throws Throwable
	{
		// The contract belongs to the source customer; the target customer starts with no
		// contracts.
		Managed_document from = create(PERSON, "Vorname", "Alt", "Name", "Quelle");
		Managed_document to = create(PERSON, "Vorname", "Neu", "Name", "Ziel");
		Managed_document contract = create(CONTRACT, "Nummer", "V-88", "Beginn", "2026-02-01", "Kunde", from.id().absolute_id());

		// "Datensätze übertragen" of the customer: the move dialog with the source, then the target
		XML_element view = move_dialog(from, to, null);
		// the records of the source, listed
		assertEquals(1, view.xpath("//*[@id = 'move-records']//li").size());
		Map<Object, Object> action = link(view, "cmd_move_data");
		assertEquals(from.id().absolute_id(), action.get("src_id"));
		assertEquals(to.id().absolute_id(), action.get("target_id"));

		// Runs with exactly the parameters of the dialog's link, as a click would.
		assertTrue(new Move_data_action().execute(action));

		// The contract's Kunde reference now points at the target, and the relation lists of both
		// customers follow it.
		assertEquals(to.id().absolute_id(), fresh(contract).xpath_text("/Contract/References/Reference[@relation = 'Kunde']/@id"));
		assertEquals(List.of(contract.id()), ids(fresh(to).getRelational("Vertraege")));
		assertEquals(List.of(), ids(fresh(from).getRelational("Vertraege")));
	}

	/// a target typed that is no record (an id typed wrong) is offered no move: the records would go to nobody
	@Test
	public void no_move_to_a_target_that_does_not_exist() throws Throwable
	{
		// The source has one contract, so the records list is not empty.
		Managed_document from = create(PERSON, "Vorname", "Alt", "Name", "Ohneziel");
		create(CONTRACT, "Nummer", "V-87", "Beginn", "2026-02-01", "Kunde", from.id().absolute_id());
		Move_data move = (Move_data)Managed_document.create("evvemex/ima/app/move_data/1.1/config.xml");
		move.turn_into(Managed_document.StateType.RICH);
		// the id typed into its field "an"
		move.xpath_elem("/MoveData/Target").setText("/db/ima/Person/1000+deadbeef.xml");
		// The parameters are wrapped in a HashMap because the transform clears them, and Map.of is
		// immutable.
		Managed_ui_document move_view = move.create_ui_document(null, "dialog", new HashMap<>(Map.of("src_id", from.getId())));
		move_view.transform(true);
		// The source's record is still listed, but without a valid target there is no move link.
		assertEquals(1, move_view.xml_root_element().xpath("//*[@id = 'move-records']//li").size());
		assertEquals(0, move_view.xml_root_element().xpath("//a[starts-with(@href, 'action:cmd_move_data')]").size());
	}

	/// two move dialogs open at once: the first, shown again, still lists the records of its own source
	@Test
	public void two_move_dialogs_list_each_the_records_of_its_source() throws Throwable
	{
		Managed_document first = create(PERSON, "Vorname", "Erst", "Name", "Zweifach");
		Managed_document second = create(PERSON, "Vorname", "Zweit", "Name", "Zweifach");
		Managed_document contract = create(CONTRACT, "Nummer", "V-90", "Beginn", "2026-04-01", "Kunde", first.id().absolute_id());
		create(CONTRACT, "Nummer", "V-91", "Beginn", "2026-04-01", "Kunde", second.id().absolute_id());

		// Two dialogs are built one after the other; only the first view is kept.
		Managed_ui_document first_view = null;
		for ( Managed_document source : List.of(first, second) )
		{
			Move_data move = (Move_data)Managed_document.create("evvemex/ima/app/move_data/1.1/config.xml");
			move.turn_into(Managed_document.StateType.RICH);
			Managed_ui_document move_view = move.create_ui_document(null, "dialog", new HashMap<>(Map.of("src_id", source.getId())));
			move_view.transform(true);
			if ( first_view == null )
				first_view = move_view;
		}
		// Re-rendered after the second dialog exists; its mark link must still carry the first
		// customer's contract, not V-91.
		first_view.transform(true);
		assertEquals(contract.id().absolute_id(), link(first_view.xml_root_element(), "cmd_transform").get("checked"));
	}

	@Test
	public void point_the_marked_records_at_another_customer() throws Throwable
	{
		Managed_document from = create(PERSON, "Vorname", "Alt", "Name", "Verweis");
		Managed_document to = create(PERSON, "Vorname", "Neu", "Name", "Verweisziel");
		Managed_document contract = create(CONTRACT, "Nummer", "V-89", "Beginn", "2026-03-01", "Kunde", from.id().absolute_id());

		// the move dialog: the contract marked by its link, then the link that points it at the target alone
		Map<Object, Object> mark = link(move_dialog(from, to, null), "cmd_transform");
		Map<Object, Object> action = link(move_dialog(from, to, (String)mark.get("checked")), "cmd_transfer_reference");
		assertEquals(contract.id().absolute_id(), action.get("documentIds"));
		// With background set, the transfer is expected to finish later, so the test polls below
		// instead of checking at once.
		action.put("background", "true");

		assertTrue(new TransferReferenceAction().execute(action));

		String customer = "/Contract/References/Reference[@relation = 'Kunde']/@id";
		// Polls up to 100 times at 100 ms intervals (about 10 seconds), stopping early once the
		// Kunde reference names the target.
		for ( int i = 0; i < 100 && !to.id().absolute_id().equals(fresh(contract).xpath_text(customer)); i++ )
			Thread.sleep(100);
		// Fails here if the reference never changed within the polling time.
		assertEquals(to.id().absolute_id(), fresh(contract).xpath_text(customer));
	}

	@Test
	public void the_document_inspector_shows_the_document_of_its_view() throws Exception
	{
		Managed_document customer = create(PERSON, "Vorname", "Ina", "Name", "Spektor");
		// The customer's view is the parent of the inspector, so the inspector shows this
		// customer.
		Managed_ui_document customer_view = customer.create_ui_document();

		Debug debug = (Debug)Managed_document.create("evvemex/ima/app/debug/1.1/config.xml");
		debug.turn_into(Managed_document.StateType.RICH);
		Managed_ui_document inspector = debug.create_ui_document(customer_view, "dialog", new HashMap<>());
		inspector.transform(true);

		XML_element view = inspector.xml_root_element();
		// The inspector's Document field shows the inspected document's id as its placeholder.
		assertEquals(customer.id().absolute_id(), view.xpath_text("//Level[@name = 'ida_inspect']//TextField[@id = 'field-Document']/@placeholder"));
		// one component a level, and fields the view binds to
		assertEquals(1, view.xpath("//Level[@name = 'ida_inspect']/*").size());
		// The XPath element must exist, because the view binds the XPath field to it.
		assertNotNull(debug.xpath_elem("/Debug/XPath"));
		assertEquals("Spektor", view.xpath_text("//XmlView[@id = 'inspected']/Person/Name"));

		// an XPath narrows what it shows
		debug.set_value("/*/XPath", "/Person/Vorname");
		inspector.transform(true);
		// With an XPath set, the matched nodes are shown wrapped in an r element.
		assertEquals("Ina", inspector.xml_root_element().xpath_text("//XmlView[@id = 'inspected']/r/Vorname"));
	}

	@Test
	public void a_preference_is_kept_over_a_restart() throws Exception
	{
		Preferences preferences = Preferences.app_preferences();
		// Transformed before the dialog check, so the document is ready to render.
		preferences.transform(true);
		// the view edits the document's fields
		assertNotNull(dialog(preferences, new HashMap<>()).xpath_elem("//TextField[@path = '/Preferences/PaperPath']"));
		preferences.setPaperPath("/srv/dokumente");
		preferences.set_value("/*/Classic_mode", "true");
		preferences.setChanged();
		// The values must be stored; the reload below reads them back from the store, not from
		// memory.
		assertTrue(preferences.store(File_line.file_line("preferences")));

		// the program starts again: the preferences are read from preferences.xml
		Managed_context.getDefaultContext().deregister(preferences.id());
		Preferences again = (Preferences)Managed_context.getDefaultContext().load(preferences.id());
		assertEquals("/srv/dokumente", again.getPaperPath());
		assertEquals("true", again.xpath_val("/*/Classic_mode"));
	}

	/// a folder of the database that is not there is made by mkdirs, not by asking for it
	@Test
	public void a_missing_database_folder_is_made_only_by_mkdirs() throws Exception
	{
		// The store is new for this class, so this folder does not exist yet.
		Virtual_file folder = new Virtual_file("/db/ima/cache/Ablage");
		assertFalse(folder.exists());
		// mkdirs() creates it and returns true; only after that does it report being a directory.
		assertTrue(folder.mkdirs());
		assertTrue(folder.is_directory());
	}
}
