/*
 * Runs the managed data layer against an embedded XMLDB_persistent_store in a temporary folder
 * that stays open for the whole class. open() installs a headless advisor, the file resolver and a
 * temporary time machine repository. It then builds the store and a Managed_context that share one
 * executor and cache coordinators from one GlobalCacheCoordinator, makes that context the default,
 * and loads the person and note configurations. Most tests create records through new_person,
 * which stores through the context, and read them back through fresh(), which loads from the store
 * and not from the context's registry, so they see what reached the database. All tests share one
 * database and records of other tests remain, so queries filter on towns or names used by only one
 * test. Some tests change static state: the standard encoding, transform listeners, the markup
 * grammar and event listeners.
 */
package managed_data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fad.app.impl.Application;
import fad.app.impl.ApplicationServerAdvisor;
import fad.app.impl.Application_version;
import fad.cache.impl.GlobalCacheCoordinator;
import fad.timemachine.INTimeMachine;
import fad.swingXt.binding.data.CompoundPredicate;
import fad.swingXt.binding.data.Predicate;
import fad.swingXt.binding.data.SortDescriptor;
import fad.swingXt.fuml.Grammar;
import fad.xml.Saxon_transformer_factory;
import fad.xml.dom.Stylesheet;
import fad.xml.dom.XSL_transformer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;
import javax.xml.transform.dom.DOMResult;

import managed_data.print.Printing;

import net.evvemex.ida.gui.Relation_panel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import galteza.io.ByteSource;

import ixrerix.Xml;
import ixrerix.XmlDocument;

/**
 * The jobs of the managed data against a real embedded eXist database in a temporary folder (one
 * database a JVM: eXist registers itself once).
 */
public class Managed_store_test
{
	/**
	 * Relative to the working directory, so the tests expect to run from the project root.
	 */
	private static final String CONFIGS = "src/test/resources/managed_data/";

	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	private static File folder;
	private static XMLDB_persistent_store store;
	private static Managed_context context;
	private static Managed_configuration person;
	private static Managed_configuration note;

	@BeforeClass
	public static void open() throws Exception
	{
		folder = tmp.newFolder("db");
		// The folder is empty here, so the files checked in the first test can only have been made
		// by the store constructed below.
		assertEquals(0, folder.list().length);
		// the program runs the store inside an application; headless here, with the server advisor
		ApplicationServerAdvisor advisor = new ApplicationServerAdvisor()
		{
			@Override
			public String getVendor()
			{
				return "evvemex";
			}
		};
		advisor.setVersion(new Application_version(new Properties()));
		Application.getInstance().setAdvisor(advisor);
		// The resolver also supplies exist-db-index.xml, which the first test loads.
		Managed_file_resolver.setManagedResolver(new Managed_file_resolver("evvemex", "ima"));
		// The repository lies in the temporary folder; the relation and encoding tests read
		// revisions from it.
		INTimeMachine.setRepositoryPath(tmp.newFolder("tm").getPath());
		GlobalCacheCoordinator caches = new GlobalCacheCoordinator();
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// The store and the context share the executor and take their cache coordinators from the
		// same GlobalCacheCoordinator, each named after its class.
		store = new XMLDB_persistent_store(folder, caches.newCacheCoordinator(XMLDB_persistent_store.class.getName()), executor);
		context = new Managed_context(caches.newCacheCoordinator(Managed_context.class.getName()), executor, store);
		context.ps = store;
		// Code that reaches for the default context finds this one.
		Managed_context.setDefaultContext(context);
		person = Managed_configuration.config_by_path(CONFIGS + "person/1.0/config.xml");
		note = Managed_configuration.config_by_path(CONFIGS + "note/1.0/config.xml");
	}

	@AfterClass
	public static void close() throws Exception
	{
		// Guards against a setup that failed before the store was made.
		if ( store != null )
			store.close();
	}

	private static Managed_document new_person(String vorname, String name, String ort) throws Exception
	{
		// Created through the context from the configuration path, and turned RICH before any
		// value is set; store must report success with the given File_line label.
		Managed_document document = context.create(person.getPath());
		document.turn_into(Managed_document.StateType.RICH);
		document.set("Vorname", vorname);
		document.set("Name", name);
		document.set("Ort", ort);
		assertTrue(document.store(File_line.file_line("test")));
		return document;
	}

	private static Managed_document fresh(Managed_document_id id) throws Exception
	{
		// past the context's registry: straight from the database
		return store.load(id, null, Managed_document.StateType.RICH);
	}

	@Test
	public void database_is_made_at_first_use_in_an_empty_folder() throws Exception
	{
		// These files exist before any record is stored, because the store was constructed in
		// open().
		assertTrue(new File(folder, "db.xml").isFile());
		assertTrue(new File(folder, "dom.dbx").isFile());
		// collections are made on demand
		assertEquals("/db/ima/Person", store.emplace_collection("Person").getName());
		// the index configuration goes where the start puts it
		store.setIndex(ByteSource.of(Managed_file_resolver.getResolver().getInputStream("exist-db-index.xml"))
			.asCharSource(Xml.standardEncodingCharset()));
		assertNotNull(store.emplace_collection_by_path("/db/system/config/db/ima").getResource("collection.xconf"));
	}

	@Test
	public void store_load_change_delete() throws Exception
	{
		Managed_document document = new_person("Erika", "Mustermann", "Köln");
		Managed_document_id id = document.id();
		// Once stored, the record no longer needs an insertion.
		assertFalse(store.insertion_required(id));

		// loaded as the context loads a document it does not hold
		Managed_document loaded = fresh(id);
		// The loaded object is attached to the context before it is changed and stored through it.
		loaded.assign(context);
		assertEquals("Mustermann", loaded.get("Name"));
		assertEquals("Köln", loaded.get("Ort"));

		loaded.set("Ort", "Bonn");
		assertTrue(loaded.store(File_line.file_line("change")));
		assertEquals("Bonn", fresh(id).get("Ort"));
		// The raw XML string is read by the absolute id, so the change shows in the stored text
		// itself.
		assertTrue(store.xml_string(id.absolute_id()).contains(">Bonn</Ort>"));

		loaded.remove(File_line.file_line("delete"));
		// After the removal both the raw resource lookup and a fresh load give null.
		assertNull(store.xml_resource(id));
		assertNull(fresh(id));
	}

	/// a record turned transient, as a discarded one, reads its values from the store again
	@Test
	public void a_record_turned_transient_reads_its_values_again() throws Exception
	{
		Managed_document document = new_person("Greta", "Vergessen", "Ulm");
		// Turned transient after storing, yet get still returns the stored Name.
		document.turn_into(Managed_document.StateType.TRANSIENT);
		assertTrue(document.isTransient());
		assertEquals("Vergessen", document.get("Name"));
	}

	/// a list made of given records finds each record at its own row
	@Test
	public void a_list_of_given_records_finds_each_at_its_row() throws Exception
	{
		Managed_document_id first = new_person("Ida", "Erste", "Ulm").id();
		Managed_document_id second = new_person("Udo", "Zweite", "Ulm").id();
		// The model is built from ids alone and must return a record for each of them.
		Managed_data_model model = new Managed_data_model(List.of(first, second));
		assertEquals(first, model.getRecord(first).getId());
		assertEquals(second, model.getRecord(second).getId());
	}

	/// the context announces a record as registered once, when it is first stored (a received mail is handled then),
	/// not again at each later store
	@Test
	public void a_record_is_announced_registered_once_when_first_stored() throws Exception
	{
		List<Managed_document_id> registered = new ArrayList<>();
		Managed_document_event_handler listener = new Managed_document_event_handler()
		{
			@Override
			public void on_document_changed(Managed_document document, EventType event_type)
			{
				// Only DOCUMENT_REGISTERED events count; other change events are ignored.
				if ( event_type == EventType.DOCUMENT_REGISTERED )
					registered.add(document.id());
			}
		};
		context.register(listener);
		try
		{
			Managed_document document = new_person("Rolf", "Anmeldung", "Trier");
			document.set("Ort", "Bonn");
			// A second store after a change must not announce the record again, so its count stays
			// 1.
			assertTrue(document.store(File_line.file_line("again")));
			assertEquals(1, Collections.frequency(registered, document.id()));
		}
		finally
		{
			// Unregistered in finally, so the listener does not collect events during later tests.
			context.unregister(listener);
		}
	}

	@Test
	public void query_sorted_and_filtered() throws Exception
	{
		new_person("Anna", "Zander", "Leipzig");
		new_person("Bernd", "Albers", "Leipzig");
		new_person("Carla", "Meier", "Dresden");
		Managed_fetch_request<Managed_document_id> request = new Managed_fetch_request.ManagedIdFetchRequest("Person");
		// Only the two Leipzig records match; Carla Meier in Dresden is excluded, and ascending
		// Name puts Albers before Zander.
		request.add(new Predicate("Ort", "eq", "Leipzig"));
		request.setSortDescriptor(new SortDescriptor(SortDescriptor.ASCENDING, "Name"));
		List<String> names = new ArrayList<>();
		for ( Managed_document_id id : store.execute(request) )
			names.add((String)fresh(id).get("Name"));
		assertEquals(List.of("Albers", "Zander"), names);
	}

	@Test
	public void full_text_search_finds_word_prefixes() throws Exception
	{
		Managed_document hit = new_person("Hans", "Müller-Lüdenscheidt", "Hamburg");
		new_person("Lüder", "Krause", "Hamburg");
		Managed_fetch_request<Managed_document_id> request = new Managed_fetch_request.ManagedIdFetchRequest("Person");
		// The lowercase "lüden" must match the word start after the hyphen in
		// "Müller-Lüdenscheidt" and not the Vorname "Lüder", so only the Name field is searched.
		request.add(new Predicate("Name", "like", "lüden"));
		List<Managed_document_id> found = new ArrayList<>(store.execute(request));
		assertEquals(List.of(hit.id()), found);
	}

	@Test
	public void relations_are_followed_from_both_sides() throws Exception
	{
		Managed_document owner = new_person("Paula", "Schmidt", "Essen");
		ManagedRelationDescription notes = person.getRelationInfo("Notizen");
		// The note is made through the relation description, with the owner as both owner document
		// and owner id.
		Managed_document memo = notes.createDocumentByPath(notes.configuration_path("Note"), owner, owner.getId(), null);
		memo.turn_into(Managed_document.StateType.RICH);
		memo.set("Text", "Rückruf");
		assertTrue(memo.store(File_line.file_line("note")));
		// stored through the context, as a record made on a level of its owner's view: the time machine holds it
		assertTrue(INTimeMachine.getInstance().getRevision(memo.id().toString(), "xml", 1).isFile());

		// Reloaded from the store on both sides: the note finds its person through relation_first,
		// and the person finds its single note through getRelational.
		Managed_document reloaded_memo = fresh(memo.id());
		assertEquals(owner.id(), reloaded_memo.relation_first("Person").id());
		List<Managed_document> owner_notes = fresh(owner.id()).getRelational("Notizen");
		assertEquals(1, owner_notes.size());
		assertEquals("Rückruf", owner_notes.get(0).get("Text"));
	}

	/// notes filtered by a field of their person, one of two names: each value its own subquery
	@Test
	public void records_filtered_by_a_field_of_their_related_record() throws Exception
	{
		ManagedRelationDescription notes = person.getRelationInfo("Notizen");
		List<Managed_document_id> memos = new ArrayList<>();
		for ( String name : List.of("Reller", "Roller") )
		{
			Managed_document owner = new_person("Rita", name, "Ulm");
			Managed_document memo = notes.createDocumentByPath(notes.configuration_path("Note"), owner, owner.getId(), null);
			memo.turn_into(Managed_document.StateType.RICH);
			assertTrue(memo.store(File_line.file_line("note")));
			memos.add(memo.id());
		}
		Managed_fetch_request<Managed_document_id> request = new Managed_fetch_request.ManagedIdFetchRequest("Note");
		// The "or" compound joins one subquery per name; the Person/Name path reaches from a note
		// to a field of its person.
		CompoundPredicate either = new CompoundPredicate("or");
		either.add(new Predicate("Person/Name", "eq", "Reller"));
		either.add(new Predicate("Person/Name", "eq", "Roller"));
		request.add(either);
		List<Managed_document_id> found = new ArrayList<>(store.execute(request));
		// Compared as sets because execute's order is not part of the check; notes of other tests
		// belong to other names and stay out.
		assertEquals(Set.copyOf(memos), Set.copyOf(found));
	}

	@Test
	public void the_time_machine_holds_a_record_in_the_encoding_it_declares() throws Exception
	{
		// as the program's start sets it (SystemUtil.configureStandardBehaviours)
		Xml.standardEncoding = "ISO-8859-15";
		Managed_document document = new_person("Jürgen", "Müßig", "Köln");
		// read back as the time machine's stylesheet resolver reads it
		XmlDocument revision = Xml.load(INTimeMachine.getInstance().checkOut(document.id().toString(), "xml", 1), Xml.DocumentType.TINY_TREE);
		// The concat expression yields one string, which checks all three stored values at once.
		assertEquals("Jürgen Müßig, Köln", revision.xpath_text("concat(/Person/Vorname, ' ', /Person/Name, ', ', /Person/Ort)"));
	}

	@Test
	public void a_file_document_keeps_its_umlauts_stored_and_loaded_again() throws Exception
	{
		Xml.standardEncoding = "ISO-8859-15";
		File file = tmp.newFile("preferences.xml");
		Files.writeString(file.toPath(), "<Person/>");
		// A file-backed id; giving it the person configuration lets the context load the file as a
		// Person record.
		Managed_document_id id = Managed_document_id.get(file);
		id.configuration(person);
		Managed_document document = context.load(id);
		document.turn_into(Managed_document.StateType.RICH);
		document.set("Ort", "Dokumente/Ablage-Müller");
		assertTrue(document.store(File_line.file_line("test")));
		// twice, as each start stores the settings again
		Persistent_store files = id.persistent_store();
		// A load and store cycle through the id's own store, which handles files; the value must
		// survive the second encoding and the load after it.
		assertTrue(files.load(id, null, Managed_document.StateType.RICH).store(File_line.file_line("test")));
		assertEquals("Dokumente/Ablage-Müller", files.load(id, null, Managed_document.StateType.RICH).get("Ort"));
	}

	@Test
	public void a_view_renders_the_relation_panel_of_its_document() throws Exception
	{
		// the start registers the grammar before any view is made
		Managed_ui_document.markupGrammar.add(Grammar.class);
		Managed_ui_document view = new_person("Rita", "Ansicht", "Gera").create_ui_document();
		// The RelationPanel markup element names the Notizen relation, and the view must turn it
		// into a Relation_panel.
		Object panel = view.getObject(Xml.load("<RelationPanel name='Notizen' id='notes'/>", Xml.DocumentType.TINY_TREE).getRootElement());
		assertTrue(panel instanceof Relation_panel);
	}

	@Test
	public void document_as_xml_text_with_or_without_declaration() throws Exception
	{
		Managed_document document = new_person("Xaver", "Text", "Hof");
		// A false first argument keeps the XML declaration and true drops it, so the text starts
		// at the root element.
		assertTrue(document.to_xml(false, "UTF-8", false).startsWith("<?xml"));
		assertTrue(document.to_xml(true, "UTF-8", false).startsWith("<Person"));
	}

	@Test
	public void transformation_output_reaches_the_hash_generator() throws Exception
	{
		// stylesheet output reaches the SAX receivers through the program's own factory
		assertEquals(Saxon_transformer_factory.class, XSL_transformer.preferred_transformer_factory());
		Managed_document document = new_person("Hugo", "Hash", "Trier");
		// The test takes -1 from generated_code as meaning no code was generated.
		Receiving_hash_generator hash = new Receiving_hash_generator();
		XSL_transformer transformer = XSL_transformer.create(document.configuration().getTemplate("summary"));
		transformer.receiver(hash);
		// The DOMResult is not checked; the transformer's receiver is what must see the output.
		document.transform(transformer, new DOMResult(), null, null, null);
		assertNotEquals(-1L, (long)hash.generated_code().get());
	}

	@Test
	public void transform_through_the_documents_stylesheet() throws Exception
	{
		Managed_document document = new_person("Otto", "Normal", "Ulm");
		XmlDocument summary = document.transform(document.configuration().getTemplate("summary"));
		// The summary template joins Vorname, Name and Ort into the root element's text.
		assertEquals("Otto Normal, Ulm", summary.getRootElement().text());
	}

	@Test
	public void a_failing_transformation_reaches_the_caller() throws Exception
	{
		File xsl = tmp.newFile("failing.xsl");
		// xsl:message with terminate='yes' ends the transformation with an error at the root
		// match.
		Files.writeString(xsl.toPath(), "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
			+ "<xsl:template match='/'><xsl:message terminate='yes'>Abbruch</xsl:message></xsl:template></xsl:stylesheet>");
		Managed_document document = new_person("Fritz", "Fehler", "Ulm");
		try
		{
			// The failure must surface as an unchecked exception.
			document.transform(new Stylesheet(xsl), new DOMResult(), null, null, null);
			fail();
		}
		catch ( RuntimeException expected )
		{
		}
	}

	@Test
	public void print_a_document_to_pdf() throws Exception
	{
		Managed_document document = new_person("Petra", "Druck", "Mainz");
		File pdf = new Printing("datenblatt", "ida:pdf", "Datenblatt", document).print();
		assertNotNull(pdf);
		byte[] bytes = Files.readAllBytes(pdf.toPath());
		// The first four bytes, read one character per byte, must be the PDF signature "%PDF".
		assertEquals("%PDF", new String(bytes, 0, 4, "ISO-8859-1"));
	}

	@Test
	public void invalid_document_id_is_refused() throws Exception
	{
		try
		{
			// A string that is not a valid document id is refused with Invalid_document_id_error.
			context.load("Person ohne Pfad");
			fail();
		}
		catch ( Invalid_document_id_error expected )
		{
		}
	}

	@Test
	public void missing_document_is_reported() throws Exception
	{
		Managed_document document = new_person("Max", "Weg", "Kiel");
		Managed_document_id id = document.id();
		document.remove(File_line.file_line("gone"));
		// After the removal the context no longer holds the record.
		assertNull(context.existing(id));
		try
		{
			// Refreshing the removed record must throw Managed_exception.
			store.refresh(document, Managed_document.StateType.THIN);
			fail();
		}
		catch ( Managed_exception expected )
		{
		}
	}

	@Test
	public void a_background_transform_does_not_wait_for_the_event_thread_under_the_lock() throws Exception
	{
		Managed_document document = new_person("Ida", "Kern", "Ulm");
		AtomicReference<Throwable> edt_error = new AtomicReference<>();
		CountDownLatch edt_done = new CountDownLatch(1);
		AtomicBoolean asked = new AtomicBoolean();
		// under the document lock: the event thread is asked to change the document (it waits for
		// the lock), then the Swing listener's event is handed to the event thread
		Managed_transformation_chain.Managed_transform_listener plain = new Managed_transformation_chain.Managed_transform_listener()
		{
			@Override
			public void on_should_transform(Abstract_document d, Map<Object, Object> params)
			{
				// compareAndSet makes only the first notification schedule the event thread task.
				if ( d == document && asked.compareAndSet(false, true) )
					SwingUtilities.invokeLater(() -> {
						try { document.set("Ort", "Ulm an der Donau"); }
						catch ( Throwable t ) { edt_error.set(t); }
						finally { edt_done.countDown(); }
					});
			}
		};
		// If the transform waited for this listener's event on the event thread while holding the
		// lock, it would sit behind the task waiting for that lock, and the await below would time
		// out.
		Managed_transform_listener_swing on_edt = new Managed_transform_listener_swing() {};
		Managed_transformation_chain.install_listener(plain);
		Managed_transformation_chain.install_listener(on_edt);
		try
		{
			// The transform runs on its own thread, so the test thread stays free to wait on the
			// latch.
			Thread page_build = new Thread(() -> document.transform(true, new HashMap<>()));
			page_build.start();
			assertTrue("the event thread waited for the lock", edt_done.await(10, TimeUnit.SECONDS));
			assertNull(edt_error.get());
			// A bounded join, so a hanging transform cannot block the test forever.
			page_build.join(10000);
			assertEquals("Ulm an der Donau", document.get("Ort"));
		}
		finally
		{
			// Listeners are installed statically, so removing them in finally keeps them out of
			// later transforms.
			Managed_transformation_chain.remove_listener(plain);
			Managed_transformation_chain.remove_listener(on_edt);
		}
	}
}
