/*
 * Builds one embedded XML database store in a temporary folder, makes it the store of the default
 * managed context, loads the person configuration and points the time machine at a temporary
 * repository, all once for the class. The one test writes a three-row semicolon CSV, runs the
 * import action on it and checks the report, the stored fields of one row and the time machine
 * revisions. The static store is shared by setup, the test and teardown, so open must finish
 * before the test and close runs only after it.
 */
package net.evvemex.ima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fad.app.impl.Application;
import fad.app.impl.ApplicationServerAdvisor;
import fad.app.impl.Application_version;
import fad.cache.impl.GlobalCacheCoordinator;
import fad.timemachine.INTimeMachine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import managed_data.Managed_configuration;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_file_resolver;
import managed_data.XMLDB_persistent_store;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The CSV import of customers into an embedded database (the person configuration of the managed
 * data tests): good lines become stored persons, a bad line is reported and left out.
 */
public class IMA_csv_import_actionTest {

    /**
     * As a class rule, the folders made here ("db", "timemachine" and the CSV file) live for the
     * whole class; each name can be made only once in it.
     */
    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();

    private static XMLDB_persistent_store store;

    @BeforeClass
    public static void open() throws Exception {
        // the action runs headless, with no launcher and no window to hang its dialogs on
        System.setProperty("java.awt.headless", "true");
        // The advisor overrides only the vendor and gets a version built from empty properties. It
        // is installed on the application singleton before the resolver, store and context are
        // made.
        ApplicationServerAdvisor advisor = new ApplicationServerAdvisor() {
            @Override
            public String getVendor() {
                return "evvemex";
            }
        };
        advisor.setVersion(new Application_version(new Properties()));
        Application.getInstance().setAdvisor(advisor);
        Managed_file_resolver.setManagedResolver(new Managed_file_resolver("evvemex", "ima"));
        GlobalCacheCoordinator caches = new GlobalCacheCoordinator();
        // One single-thread executor is shared by the store and the context, so their background
        // tasks run one at a time in the order they are submitted.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        store = new XMLDB_persistent_store(tmp.newFolder("db"), caches.newCacheCoordinator(XMLDB_persistent_store.class.getName()), executor);
        Managed_context context = new Managed_context(caches.newCacheCoordinator(Managed_context.class.getName()), executor, store);
        // The context's public ps field is set to the same store, so documents stored through the
        // context are the ones the test later loads through store.
        context.ps = store;
        Managed_context.setDefaultContext(context);
        // The path is relative, so the test has to run from the project's root folder.
        Managed_configuration.config_by_path("src/test/resources/managed_data/person/1.0/config.xml");
        INTimeMachine.setRepositoryPath(tmp.newFolder("timemachine").getAbsolutePath());
    }

    @AfterClass
    public static void close() throws Exception {
        // If open failed before the store was made, this check lets close skip it instead of
        // throwing and hiding the setup failure.
        if (store != null) {
            store.close();
        }
    }

    @Test
    public void imports_two_rows_and_reports_the_bad_one() throws Throwable {
        File csv = tmp.newFile("kunden.csv");
        Files.write(csv.toPath(), ("Name;Vorname;Ort;Geboren\n"
                + "Mustermann;Erika;K\u00f6ln;\n"
                + ";Anna;Dresden;\n"
                + "Albers;Bernd;Leipzig;01.07.1980\n").getBytes(StandardCharsets.UTF_8));

        IMA_csv_import_action action = new IMA_csv_import_action();
        Map<Object, Object> parameters = new HashMap<>();
        parameters.put("file", csv.getAbsolutePath());
        // The test expects false from execute when any row failed, even though the other rows were
        // imported.
        assertFalse(action.execute(parameters));

        IMA_csv_import_action.Import_report report = action.last_report();
        assertEquals(1, report.errors.size());
        assertTrue(report.errors.get(0), report.errors.get(0).startsWith("Zeile 3"));
        assertEquals(2, report.imported.size());
        Managed_document albers = store.load(report.imported.get(1).id(), null, Managed_document.StateType.RICH);
        assertEquals("Albers", albers.get("Name"));
        assertEquals("Leipzig", albers.get("Ort"));
        // a date as the date fields store it
        assertEquals("1980-07-01", albers.xpath_val("/Person/Geboren"));
        // stored through the context: the time machine, which a backup packs, holds both
        for (Managed_document person : report.imported) {
            // Revision 1 of type "xml" must exist as a file for every imported id.
            assertTrue(INTimeMachine.getInstance().getRevision(person.id().toString(), "xml", 1).isFile());
        }
    }
}
