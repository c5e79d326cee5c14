/*
 * Runs the program's tool jobs end to end on one test application started on a temporary folder,
 * with the printing class set before any print. The jobs are: printing records to PDF and reading
 * back page one, archiving a Maklervertrag, backing up and restoring, refusing a damaged backup,
 * unzipping, and recording and re-running a test case. The helper create stores a record from
 * name–value pairs. The helper print builds the print choice dialog for such a stored record and
 * runs Print_action synchronously on it. All tests share one store, so records made in one test
 * stay present for the others.
 */
package ima.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import fad.timemachine.INTimeMachine;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.XMLDB_persistent_store;

import net.evvemex.ima.backup.BackupTask;
import net.evvemex.ima.backup.RestoreTask;
import net.evvemex.ima.gui.action.Print_action;
import net.evvemex.xml.om.types.Testcase;
import net.evvemex.xml.om.types.Testresult;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ixrerix.XML_element;

/**
 * The jobs of the tools, through the configurations of src/main/resources/evvemex/ima (app/print,
 * app/backup, testcase, testresult) and the program's tasks and actions: print a customer and a
 * contract to PDF, back up the database and restore it, a test case recorded and its result shown.
 */
public class Tool_jobs_test
{
	/**
	 * These configuration paths are passed to create for the customers and contracts of the print
	 * tests.
	 */
	static final String PERSON = "evvemex/ima/person/1.2/config.xml";
	static final String CONTRACT = "evvemex/ima/contract/1.1/config.xml";

	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	private static XMLDB_persistent_store store;

	@BeforeClass
	public static void open() throws Exception
	{
		// Setting user.home to a temporary folder makes files the program writes under the home
		// folder land in the test's folder.
		System.setProperty("user.home", tmp.newFolder("home").getAbsolutePath());
		store = Ima_test_application.start(tmp.newFolder("ima"));
		// Registers IMA_printing as the configuration's printing class. It is set once here,
		// before any test runs Print_action.
		Managed_configuration.setIdaPrintClass(net.evvemex.ima.gui.action.IMA_printing.class);
	}

	@AfterClass
	public static void close() throws Exception
	{
		if ( store != null )
			store.close();
	}

	/**
	 * The fields alternate between a name and its value. The name Kunde adds a reference to the
	 * record whose absolute id follows, instead of setting a field. For example, ("Nummer",
	 * "V-2026-1", "Kunde", id) sets Nummer and references the customer. An odd count of fields
	 * leaves the last name without a value and throws ArrayIndexOutOfBoundsException.
	 */
	private static Managed_document create(String config, String... fields) throws Exception
	{
		Managed_document document = Managed_configuration.config_by_path(config).create();
		document.turn_into(Managed_document.StateType.RICH);
		for ( int i = 0; i < fields.length; i += 2 )
			if ( fields[i].equals("Kunde") )
				document.add_reference("Kunde", fields[i + 1]);
			else
				document.set(fields[i], fields[i + 1]);
		// The document is transformed after its fields are set, then assigned and marked changed
		// before store. A false return from store fails the test right there.
		document.transform(true);
		document.assign();
		document.setChanged(true);
		assertTrue(document.store(File_line.file_line("create")));
		return document;
	}

	/// cmd_print from the print choice of a record (Contract_ui_node, Show_as_overlay_action with print_context
	/// and further parameters: printingIds, mv_ids)
	private static String print(Managed_document record, String... names_and_values) throws Throwable
	{
		Printing_choice choice = (Printing_choice)Managed_document.create("evvemex/ima/app/print/1.1/config.xml");
		choice.turn_into(Managed_document.StateType.RICH);
		Map<Object, Object> parameters = new HashMap<>();
		// print_context is the absolute id of the record to print. Any further name–value pairs,
		// such as printingIds or mv_ids, are added after it into the same map.
		parameters.put("print_context", record.id().absolute_id());
		for ( int i = 0; i < names_and_values.length; i += 2 )
			parameters.put(names_and_values[i], names_and_values[i + 1]);
		// The choice's UI is built from the record's own UI document in the dialog context. It is
		// then transformed with the same parameters, so its selection follows them.
		choice.create_ui_document(record.create_ui_document(), "dialog", parameters);
		choice.transform(true, parameters);
		XML_element view = choice.transform(choice.configuration().getTemplate("dialog"), parameters).getRootElement();
		// The checkbox of the chosen printing must be selected. Without printingIds this is
		// printing-datenblatt; with printingIds=maklervertrag it is printing-maklervertrag.
		assertEquals("true", view.xpath_text("//CheckBox[@id = 'printing-" + parameters.getOrDefault("printingIds", "datenblatt") + "']/@selected"));

		Print_action action = new Print_action();
		// Turning off async execution makes execute return only after the PDF is written, so
		// last_printout already holds it below.
		action.setAsyncExecutionEnabled(false);
		action.putParameter(Print_action.DOMAIN_OBJECT_TARGET, choice);
		// The print source names the choice's selectedDocuments, addressed in the ida: form by the
		// choice's id.
		action.putParameter(Print_action.PRINT_SOURCE, "ida:" + choice.id() + ":selectedDocuments");
		assertTrue(action.execute());
		File pdf = action.last_printout().get();
		PdfReader reader = new PdfReader(pdf.getAbsolutePath());
		try
		{
			// Only the text of page one is returned, and the callers look for names and numbers
			// there. The finally block closes the reader even when extraction throws.
			return new PdfTextExtractor(reader).getTextFromPage(1);
		}
		finally
		{
			reader.close();
		}
	}

	@Test
	public void print_a_customer_and_a_contract_to_pdf() throws Throwable
	{
		Managed_document customer = create(PERSON, "Vorname", "Paula", "Name", "Druck", "Ort", "Mainz");
		// The contract refers to the customer through the Kunde pair, which create turns into a
		// reference.
		Managed_document contract = create(CONTRACT, "Nummer", "V-2026-1", "Beginn", "2026-05-01", "Kunde", customer.id().absolute_id());

		String page = print(customer);
		assertTrue(page, page.contains("Paula Druck"));
		assertTrue(page, page.contains("Mainz"));
		page = print(contract);
		assertTrue(page, page.contains("V-2026-1"));
		assertTrue(page, page.contains("2026-05-01"));
	}

	/// "Maklervertrag drucken" on two contracts of a customer (Contract_ui_node.print_mv): the customer's
	/// Maklervertrag names both and is archived on the customer with Typ Maklervertrag
	@Test
	public void print_a_broker_contract_for_two_contracts() throws Throwable
	{
		Managed_document customer = create(PERSON, "Vorname", "Maria", "Name", "Makler");
		Managed_document first = create(CONTRACT, "Nummer", "V-2026-11", "Beginn", "2026-05-01", "Kunde", customer.id().absolute_id());
		Managed_document second = create(CONTRACT, "Nummer", "V-2026-12", "Beginn", "2026-06-01", "Kunde", customer.id().absolute_id());

		// printingIds picks the Maklervertrag, and mv_ids lists both contracts' ids joined by a
		// semicolon.
		String page = print(first, "printingIds", "maklervertrag", "mv_ids", first.id().absolute_id() + ";" + second.id().absolute_id());
		assertTrue(page, page.contains("Maklervertrag") && page.contains("Maria Makler"));
		assertTrue(page, page.contains("V-2026-11") && page.contains("V-2026-12"));
		// This fetch asks for Documents whose Kunde is this customer and whose Typ is
		// Maklervertrag. A count of exactly 1 means the print archived one document on the
		// customer.
		managed_data.Managed_fetch_request.ManagedDocumentFetchRequest<Managed_document> archived =
			new managed_data.Managed_fetch_request.ManagedDocumentFetchRequest<>("Document");
		archived.add(new fad.swingXt.binding.data.Predicate("Kunde", "eq", customer.id().absolute_id()));
		archived.add(new fad.swingXt.binding.data.Predicate("Typ", "eq", "Maklervertrag"));
		assertEquals(1, archived.execute().size());
	}

	@Test
	public void back_up_the_database_and_restore_it() throws Throwable
	{
		Managed_document customer = create(PERSON, "Vorname", "Berta", "Name", "Sicher");
		File folder = tmp.newFolder("backups");

		// the backup dialog's folder, then the backup task it starts
		Managed_document backup_dialog = Managed_document.create("evvemex/ima/app/backup/1.1/config.xml");
		backup_dialog.turn_into(Managed_document.StateType.RICH);
		backup_dialog.set_value("/Backup/BackupPath", folder.getAbsolutePath());
		// The dialog's template must offer exactly the two buttons, cmd_ok and cmd_cancel.
		assertEquals(2, backup_dialog.transform(backup_dialog.configuration().getTemplate("dialog"), new HashMap<>()).getRootElement()
			.xpath("//ButtonPanel/Button[@command = ('cmd_ok', 'cmd_cancel')]").size());
		// The task's target folder is read back from the dialog document, as the dialog would pass
		// it on.
		BackupTask backup = new BackupTask(backup_dialog.xpath_val("/*/BackupPath"));
		backup.setAsynchronousEnabled(false);
		backup.execute();
		assertEquals(null, backup.getException());

		// the restore dialog (cmd_restore_timemachine) offers the backup of that folder
		Managed_document restore_dialog = Managed_document.create("evvemex/ima/app/backup/restore/1.1/config.xml");
		restore_dialog.turn_into(Managed_document.StateType.RICH);
		restore_dialog.set_value("/*/BackupPath", folder.getAbsolutePath());
		restore_dialog.transform(true);
		String chosen = restore_dialog.xpath_val("/*/Backup");
		assertTrue(chosen, chosen.endsWith(".iba"));
		XML_element view = restore_dialog.transform(restore_dialog.configuration().getTemplate("dialog"), new HashMap<>()).getRootElement();
		// The radio button carries the backup's file name both as its name and as its text.
		assertEquals(chosen, view.xpath_text("//RadioButton/@name"));
		assertEquals(chosen, view.xpath_text("//RadioButton"));
		assertEquals(2, view.xpath("//ButtonPanel/Button[@command = ('cmd_ok', 'cmd_cancel')]").size());
		// a folder typed that does not exist holds no backup (RestoreTimemachine then asks for one)
		restore_dialog.set_value("/*/BackupPath", new File(folder, "fehlt").getAbsolutePath());
		restore_dialog.transform(true);
		assertEquals("", restore_dialog.xpath_val("/*/Backup"));
		// The real folder is set back and the dialog transformed again, so its Backup value
		// matches that folder once more after the missing-folder check.
		restore_dialog.set_value("/*/BackupPath", folder.getAbsolutePath());
		restore_dialog.transform(true);

		// the restore unpacks it beside the database (the program then starts again and reads it)
		File database = new File(tmp.getRoot(), "restored");
		// postExecution is overridden with an empty body, so a finished restore does not go on to
		// restart the program.
		RestoreTask restore = new RestoreTask(new File(folder, chosen))
		{
			@Override
			protected void postExecution(boolean success)
			{
				// the restart of the program (Application.restart) is not part of the test
			}
		};
		restore.setAsynchronousEnabled(false);
		net.evvemex.ima.IMA_app_advisor advisor = (net.evvemex.ima.IMA_app_advisor)fad.app.impl.Application.app_advisor();
		// The folder the restore unpacks into is worked out from the advisor's database location
		// before execute runs.
		File unpacked = new File(advisor.getDBLocation(), "timemachineToImport");
		restore.execute();
		assertEquals(null, restore.getException());
		// The repository path serves only as the failure message of the assertion below.
		String repository = INTimeMachine.getInstance().getRepository().getAbsolutePath();
		boolean found = false;
		// Each unpacked file is read as ISO-8859-1, so any bytes decode. found turns true if any
		// file holds the name Sicher of the customer stored before the backup.
		for ( File file : fusion.lang.Files.listFiles(unpacked) )
			found |= java.nio.file.Files.readString(file.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1).contains("Sicher");
		assertTrue(repository, found);
		assertFalse(database.exists());
	}

	/// a backup damaged on its disk: the restore fails, and nothing is left for the next start to import
	@Test
	public void a_damaged_backup_is_not_restored() throws Throwable
	{
		File archive = new File(tmp.newFolder("damaged"), "Sicherung.iba");
		try ( java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(archive)) )
		{
			zip.putNextEntry(new java.util.zip.ZipEntry("xml/Person.xml"));
			// One entry holding 50 copies of a small record gives compressed data long enough to
			// overwrite.
			zip.write("<Person>Sicher</Person>".repeat(50).getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}
		byte[] bytes = java.nio.file.Files.readAllBytes(archive.toPath());
		// the entry's data begin after its local header, its name and its extra field
		int data = 30 + (bytes[26] & 0xff) + (bytes[28] & 0xff);
		// Eight bytes right after the local header are overwritten with 0xff, so the entry's
		// stored data no longer match what was written. The header itself stays intact. The name
		// xml/Person.xml adds 14 bytes to the 30-byte header.
		java.util.Arrays.fill(bytes, data, data + 8, (byte)0xff);
		java.nio.file.Files.write(archive.toPath(), bytes);

		RestoreTask restore = new RestoreTask(archive)
		{
			@Override
			protected void postExecution(boolean success)
			{
			}
		};
		restore.setAsynchronousEnabled(false);
		restore.execute();
		// The damaged archive must end the task with an exception, and the check below requires
		// that no import folder was left behind.
		assertTrue(restore.getException() != null);
		net.evvemex.ima.IMA_app_advisor advisor = (net.evvemex.ima.IMA_app_advisor)fad.app.impl.Application.app_advisor();
		assertFalse(new File(advisor.getDBLocation(), "timemachineToImport").exists());
	}

	@Test
	public void unzip_an_archive_with_folder_entries() throws Exception
	{
		// cmd_zip with action unzip: an archive as common tools write it, its folder as an entry of its own
		File archive = new File(tmp.newFolder("zip"), "Archiv.zip");
		try ( java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(archive)) )
		{
			// The folder entry Kunden/ comes before the file inside it, as common archive tools
			// write it.
			zip.putNextEntry(new java.util.zip.ZipEntry("Kunden/"));
			zip.putNextEntry(new java.util.zip.ZipEntry("Kunden/Berta.txt"));
			zip.write("Sicher".getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}
		// The target folder is not created beforehand; the unzip task has to make it and the
		// Kunden subfolder.
		File target = new File(tmp.getRoot(), "entpackt");
		appKit.download.ZipTask unzip = new appKit.download.ZipTask(archive, target, appKit.download.ZipTask.Action.UNZIP);
		unzip.setAsynchronousEnabled(false);
		unzip.execute();
		assertEquals(null, unzip.getException());
		assertEquals("Sicher", java.nio.file.Files.readString(new File(target, "Kunden/Berta.txt").toPath()));
	}

	@Test
	public void a_test_case_recorded_and_its_result_shown() throws Exception
	{
		// create is called with no field pairs here, and the offer's type and premium are set on
		// it afterwards.
		Managed_document offer = create("evvemex/ima/note/beratung/sparte/1.1/config.xml");
		offer.set_value("/*/@type", "offer");
		offer.set_value("/*/Beitrag", "123,45");
		offer.setChanged(true);
		assertTrue(offer.store(File_line.file_line("offer")));

		// cmd_store_testcase (IMAStoreTestCase): the offer copied into a new test case
		Testcase testcase = (Testcase)Managed_configuration.load("evvemex/ima/testcase/1.1/config.xml").create();
		testcase.turn_into(Managed_document.StateType.RICH);
		// A copy of the offer's root goes under a new Test element, as the recorded state that
		// run_testcase compares the current offer against.
		testcase.xml_root_element().emplace_element("Test").append_child(offer.xml_root_element().copy());
		testcase.set("product", "Hausrat Basis");
		testcase.transform(true);
		// assign returns the document, so store can be chained onto it.
		testcase.assign().store(File_line.file_line("imastoretestcase"));

		// the result of a run, as Run_testcases_action makes it
		Testresult result = (Testresult)Managed_document.create("evvemex/ima/testresult/1.1/config.xml");
		result.turn_into(Managed_document.StateType.RICH);
		result.transform();
		result.set("description", "Resultate");

		// run: the offer is as recorded
		assertTrue(testcase.run_testcase(true));
		result.add_testresult(testcase);
		// the offer's premium changed since: the run fails and names the field
		offer.set_value("/*/Beitrag", "130,00");
		offer.setChanged(true);
		assertTrue(offer.store(File_line.file_line("changed")));
		// a later run: the test case as stored
		managed_data.Managed_context.getDefaultContext().deregister(testcase.id());
		Testcase later = (Testcase)store.load(testcase.id(), null, Managed_document.StateType.RICH);
		assertFalse(later.run_testcase(true));
		// The failed run records a Results entry for the field Beitrag whose actual value is
		// 130,00.
		assertEquals("130,00", later.xpath_text("/*/Results/Result[@field = 'Beitrag']/@actual"));
		// Together with the add_testresult above, the result now holds two runs: one passed and
		// one failed.
		result.increment_error(later);

		result.set_stats();
		result.assign().store(File_line.file_line("testresult"));
		XML_element view = result.transform(result.configuration().getTemplate("dialog"), new HashMap<>()).getRootElement();
		// set_stats turned those two runs into the counts: 2 in all, 1 passed, 1 failed, none
		// aborted or skipped.
		assertEquals("2 Testfälle: 1 erfolgreich, 1 fehlgeschlagen, 0 abgebrochen, 0 übersprungen",
			view.xpath_text("//Label[@id = 'testresult-counts']/@text"));
		// The first row of the table shows the first run as erfolgreich.
		assertEquals("erfolgreich", view.xpath_text("//tr[1]/td[2]"));
	}
}
