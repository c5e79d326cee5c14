/*
 * Collects testcase documents, renders them as a page, and runs them in one of two ways. Testcases
 * are gathered either by walking a directory tree for "testcases" folders or by reading encrypted
 * entries from paper jar archives. The in-process run records outcomes in a stored Testresult and
 * redirects to it; the script run launches an external node process per case and keeps its logs in
 * temp folders. The static store, cached XML documents and fixtures are set by every constructor
 * through init, and the static collection methods read them, so a controller must be constructed
 * first. The static testcases list is filled by on_index and read by on_run_selenium_all.
 */
package ima.controller;

import fad.app.error.Error_support;
import fad.app.impl.Application;
import fad.util.Assert;
import fad.web_engine.Route;
import fad.web_engine.Route_base;
import fad.web_engine.Web_engine_base;
import fad.xml.dom.XSL_transformer;

import fusion.lang.Streams;

import ima.fixtures.IMA_fixtures;
import ima.fixtures.Release;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.transform.stream.StreamResult;

import managed_data.File_line;
import managed_data.Invalid_document_id_error;
import managed_data.Managed_configuration;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_file_resolver;
import managed_data.Managed_stylesheet;
import managed_data.Managed_ui_document;
import managed_data.Managed_xsl_uri_resolver;
import managed_data.Query_persistent_store;

import net.evvemex.idif.NativeServiceManager;
import net.evvemex.ima.IMA_CRUD_controller_base;
import net.evvemex.ima.IMA_app_advisor;
import net.evvemex.ima.util.ImaStringEncrypter;
import net.evvemex.xml.om.types.Testcase;
import net.evvemex.xml.om.types.Testresult;

import wt_kit.Web_request;
import wt_kit.Web_response;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.XmlDocument;

public class Testcase_controller<T extends Contract> extends IMA_CRUD_controller_base<T>
{
    /**
     * Shared by all controller instances: on_index clears and replaces it, and on_run_selenium_all
     * iterates it, so that handler only sees cases listed by an earlier index page.
     */
    static List<Testcase> testcases     = new ArrayList<>();
    /**
     * All four static fields are reassigned on every construction; if init fails on the first
     * construction they stay null and the static collection methods fail when they read them.
     */
    private static Query_persistent_store store;
    private static XmlDocument            release_by_product;
    private static XmlDocument            paper_by_release;
    private static IMA_fixtures           fixtures;

    public Testcase_controller(Web_engine_base web_engine_base)
    {
        super(web_engine_base);
        init();
    }

    /**
     * Stores the given request and response before init; the route handlers below set these fields
     * themselves from their callback arguments.
     */
    public Testcase_controller(Web_engine_base web_engine_base, Web_request request, Web_response response)
    {
        super(web_engine_base);
        this.request  = request;
        this.response = response;
        init();
    }

    /**
     * Any failure while loading the store, the two cached lookup documents or the current fixtures
     * is only debug-logged, so construction never fails here and fields not yet assigned keep
     * their previous values.
     */
    private void init()
    {
        try
        {
            store = (Query_persistent_store)
                    Managed_context.getDefaultContext().getDefaultPersistentStore();
            release_by_product = store.load_fixture_xml_document(new Managed_document_id("db/ima/cache/releaseByProduct.xml"));
            paper_by_release = store.load_fixture_xml_document(new Managed_document_id("/db/ima/cache/paperByRelease.xml"));
            // The fixtures decide later whether testcases come from jar archives or from the file
            // system.
            fixtures = ((IMA_app_advisor) Application.app_advisor()).fixtures_mgr().current();
        }
        catch (Exception e)
        {
            Assert.debug(e);
        }
    }

    @Override
    protected Managed_ui_document ui_document(String name)
    {
        return ui_document(name, "dialog_web");
    }

    @Override
    protected Collection<Route_base> child_routes()
    {
        // The controller's own routes are listed before the inherited CRUD routes.
        Collection<Route_base> collection = new ArrayList<>();
        collection.add(new Route("GET /run").callback(this::on_run_testcases));
        collection.add(new Route("GET /*(/*)(/*)/run").callback(this::on_run_testcase));
        collection.add(new Route("GET /*(/*)(/*)/run_selenium").callback(this::on_run_selenium));
        collection.add(new Route("GET /open_testresult_folder").callback(this::on_open_testresult_folder));
        collection.add(new Route("GET /run_selenium_all").callback(this::on_run_selenium_all));
        collection.addAll(super.child_routes());
        return collection;
    }

    @Override
    protected Object on_index()
    {
        // Both the full-list page and on_run_selenium_all depend on this list being refilled here
        // on every index request.
        testcases.clear();
        try
        {
            XSL_transformer   xsl_transformer = XSL_transformer.create(new Managed_stylesheet("evvemex/ima/app/testcase/1.1/dialog-web.xsl"));
            XmlDocument       document        = Xml.createDocument("<html/>");

            assert xsl_transformer != null;
            final Map<String, Object> map       = new HashMap<>();

            // A null product id collects testcases for every product.
            testcases = emplace_testcases(null);
            map.put("testcases", testcases);
            map.put("testcases_count", testcases.size());
            // jar_mode tells the stylesheet whether the list came from jar archives rather than
            // the directory tree.
            map.put("jar_mode", fixtures.isJarLoaderEnabled());
            xsl_transformer.setParameters(map);

            xsl_transformer.setURIResolver(Managed_xsl_uri_resolver.createDefaultResolver(document));
            // The page is written straight to the response writer, which is why the method returns
            // null; any failure is rethrown unchecked.
            xsl_transformer.transform(document.getRootElement(),
                    new StreamResult(response().writer()));
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }

        return null;
    }

    private Object on_open_testresult_folder(Web_request web_request, Web_response web_response)
    {
        this.request = web_request;
        this.response = web_response;

        try
        {
            // A missing folder parameter makes get() throw; the exception is debug-logged and the
            // same confirmation page is still returned.
            Optional<String> optional = request().query_param("folder");
            File folder = new File(optional.get()).getCanonicalFile();
            // Only a folder accepted by is_testresult_folder is opened in the desktop file
            // manager; other paths are silently ignored.
            if (is_testresult_folder(folder))
                NativeServiceManager.getServiceManager().getLaunchService().open(folder.getPath());
        }
        catch (Exception ex)
        {
            Assert.debug(ex);
        }

        return "<html>"
                + "<body>"
                + "<p>Testresultat siehe Dateimanager</p>"
                + "</body>"
                + "</html>";
    }

    /**
     * Expects an already canonical folder, as passed by on_open_testresult_folder. It must be an
     * existing directory strictly below the canonical java.io.tmpdir: with tmpdir /tmp,
     * /tmp/testcase_result42 passes, while /tmp itself and /home/x fail.
     */
    private static boolean is_testresult_folder(File folder) throws IOException
    {
        File temp_root = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
        return folder.isDirectory()
                && !folder.equals(temp_root)
                && folder.toPath().startsWith(temp_root.toPath());
    }

    private Object on_run_selenium(Web_request web_request, Web_response web_response)
    {
        this.request = web_request;
        this.response = web_response;
        final StringBuilder buffer = new StringBuilder();

        // The document path is built from the first route parameter, so that parameter is expected
        // to be the testcase's name under /db/ima/Testcase.
        String sheets_doc_path      = "/db/ima/Testcase/" + web_request.route_param(0) + ".xml";

        try
        {
            // Files.createTempDirectory places the folder under the default temp directory, which
            // is what lets the link below pass the is_testresult_folder check.
            File output_dir = Files.createTempDirectory("testcase_result").toFile();
            output_dir.mkdirs();

            Testcase testcase =
                    (Testcase) Managed_context.getDefaultContext().load(sheets_doc_path);

            // True only when the node process exits with code 0; any exception, including a load
            // or script failure, leads to the failure page in the catch block.
            boolean result = run_selenium_testcase_impl(testcase, output_dir);

            buffer.append("<html>");
            buffer.append("<body>");
            buffer.append("<h1>").append(result ? "ERFOLGREICH" : "FEHLGESCHLAGEN").append("</h1>");
            buffer.append("<p>").append(
                    "<a href=\"/testcase/open_testresult_folder?folder=").append(output_dir.getAbsolutePath()).append("\"").append(">Testresultat").append("</a>").append("</p>");
            buffer.append("</body>");
            buffer.append("</html>");
        }
        catch (Throwable ex)
        {
            Assert.debug(ex);
            buffer.append("<html>");
            buffer.append("<body>");
            buffer.append("<h1>").append("FEHLGESCHLAGEN").append("</h1>");
            buffer.append("</body>");
            buffer.append("</html>");
        }
        return buffer.toString();
    }

    /**
     * Filled concurrently by run_testcase_on_thread, each guarded by synchronizing on the list
     * itself. on_run_selenium_all does not clear them, so counts on the same controller instance
     * add up across calls.
     */
    List<Testcase> testcases_success = new ArrayList<>();
    List<Testcase> testcases_failed = new ArrayList<>();

    /**
     * Runs every testcase from the static list whose Mode is "antrag" on a thread pool, sorts each
     * case's result folder into a success or failed temp folder, and returns a page linking both
     * folders with their counts.
     */
    private Object on_run_selenium_all(Web_request web_request, Web_response web_response)
    {
        File output_dir_success, output_dir_failed;
        try
        {
            output_dir_success = Files.createTempDirectory("success").toAbsolutePath().toFile();
            output_dir_failed = Files.createTempDirectory("failed").toAbsolutePath().toFile();
            output_dir_success.mkdirs();
            output_dir_failed.mkdirs();
        }
        catch (IOException ex)
        {
            return "failed to create temp directory for testcase results";
        }

        // At most 12 external node processes run at the same time.
        ExecutorService executor_service = Executors.newFixedThreadPool(12);

        for (int i = 0; i < testcases.size() ; i++)
        {
            Testcase testcase = testcases.get(i);
            // Cases in any other mode are skipped and submit nothing.
            if (testcase.xpath_text("/*/Mode").equals("antrag"))
            {

                // number is the 1-based position in the whole list, not a count of submitted
                // cases, so it is also used for result folder names and the progress line.
                final int number = i + 1;


                // An "antrag" case at position 100 ends the loop without being submitted, so it
                // and every later case are not run; a case at position 99 still runs.
                if (number == 100)
                    break;

                executor_service.submit(() -> {
                    run_testcase_on_thread(testcase, number, output_dir_success, output_dir_failed);
                });
            }
        }

        // shutdown stops new submissions; already submitted tasks keep running.
        executor_service.shutdown();

        try
        {
            // Waits at most one hour; the counts below are read afterwards whether or not all
            // tasks finished, so unfinished cases appear in neither count.
            executor_service.awaitTermination(1L, TimeUnit.HOURS);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag so callers can still see it; the page is still built
            // from the counts so far.
            Thread.currentThread().interrupt();
        }

        // Ausgabe der Ergebnisse
        System.out.println("Erfolgreiche Testf\u00e4lle: " + testcases_success.size());
        System.err.println("Fehlgeschlagene Testf\u00e4lle: " + testcases_failed.size());



        return "<html><body>" +
                "<h1>Testresultat</h1>" +
                "<p><a href=\"/testcase/open_testresult_folder?folder=" + output_dir_success.getAbsolutePath() + "\">" +
                "Erfolgreich" + "</a> " + testcases_success.size() + "</p>" +
                "<p><a href=\"/testcase/open_testresult_folder?folder=" + output_dir_failed.getAbsolutePath() + "\">" +
                "Fehlgeschlagen" + "</a> " + testcases_failed.size() + "</p>" +
                "</body></html>";
    }

    /**
     * Runs one testcase in a working-directory folder named from its position, for example
     * testcase_7_result for number 7, then moves that folder into the success or failed folder.
     */
    private void run_testcase_on_thread(Testcase testcase, int number, File output_dir_success, File output_dir_failed)
    {
        try
        {
            File result_dir = new File("testcase_" + number + "_result");
            result_dir.mkdirs();

            System.out.println("Start testcase: "
                    + testcase.get("supplier") + " - " + testcase.get("class") + " - " + testcase.get("product") + " - " + testcase.description()
                    + " (" + number + "/" + testcases.size() + ")");

            boolean result = run_selenium_testcase_impl(testcase, result_dir);
            // Testergebnis verschieben in erfolgreiche oder fehlgeschlagene Tests
            if (result)
            {
                // Locking the list serializes the move and the add between threads that report the
                // same outcome.
                synchronized (testcases_success)
                {
                    fad.util.io.Files.moveDirectory(result_dir, new File(output_dir_success, result_dir.getName()));
                    testcases_success.add(testcase);
                }
            }
            else
            {
                synchronized (testcases_failed)
                {
                    fad.util.io.Files.moveDirectory(result_dir, new File(output_dir_failed, result_dir.getName()));
                    testcases_failed.add(testcase);
                }
            }
        }
        catch (Throwable ex)
        {
            // Failures, including a failed move, are only debug-logged, so that case ends up in
            // neither list.
            Assert.debug(ex);
        }
        // Requests a collection after every 20th position, for example after numbers 20, 40 and
        // 60.
        if (number % 20 == 0) {
            System.gc();
        }
    }

    /**
     * Transforms the testcase into script input, writes it to a UTF-8 temp file, runs node with
     * the script, the input file and the output folder as arguments, and mirrors the process
     * output into log files in the output folder.
     */
    private boolean run_selenium_testcase_impl(Testcase testcase, File output_dir) throws Throwable
    {
        long start = System.currentTimeMillis();
        final Managed_stylesheet   stylesheet   = new Managed_stylesheet("evvemex/ima/testcase/1.1/generate_selenium_input.xsl");
        final String               input        = testcase.transform(stylesheet).serialize();

        File   input_file = fad.util.io.Files.createTempFile("evvemex-selenium-input", ".xml");


        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(input_file), StandardCharsets.UTF_8));
        writer.write(input);
        writer.close();

        // The script is resolved as a resource URL and its path handed to node.
        URL url = Managed_file_resolver.getResolver().getResource("evvemex/ima/testcase/1.1/run_tariff_testcase.cjs");
        String[] command = { "node", url.getPath(),
                input_file.getAbsolutePath(),
                output_dir.getAbsolutePath() };



        ProcessBuilder processBuilder = new ProcessBuilder();
        processBuilder.command(command);
        Process        process        = processBuilder.start();
        InputStream          stdin    = process.getInputStream();
        InputStream          stderr   = process.getErrorStream();
        int                  pingRate = 60;
        ByteArrayOutputStream buffer  = new ByteArrayOutputStream();
        ByteArrayOutputStream bufferErr  = new ByteArrayOutputStream(); // Buffer für Fehlerausgabe
        FileOutputStream log;
        FileOutputStream errLog; // FileOutputStream für Fehlerprotokolldatei
        // Integer division gives a poll interval of 16 ms (1000 / 60).
        int timeout = 1000 / pingRate;
        // Fehlerausgabe neben der Standardausgabe lesen, damit ein voller Fehlerpuffer den Prozess nicht anhält
        FutureTask<Long> stderr_copy = new FutureTask<>(() -> Streams.copy(stderr, bufferErr));
        new Thread(stderr_copy, "testcase-stderr").start();
        try
        {
            do
            {
                // Copying both streams happens before the log files are opened, so each log file
                // is recreated and overwritten on every loop pass.
                Streams.copy(stdin, buffer);
                // get() blocks until the background copy of the error stream has finished, and
                // rethrows any failure from that copy.
                stderr_copy.get(); // Fehlerausgabe kopiert
                log = new FileOutputStream(new File(output_dir, "log.txt"));
                errLog = new FileOutputStream(new File(output_dir, "error_log.txt")); // FileOutputStream konfigurieren
                if (!buffer.toString().isEmpty())
                {
                    buffer.writeTo(log);
                    System.out.println(buffer);
                }
                if (!bufferErr.toString().isEmpty())
                {
                    bufferErr.writeTo(errLog); // Fehlerausgabe in Datei schreiben
                    System.err.println(bufferErr);
                }
                log.close();
                errLog.close();
            } while (!process.waitFor(timeout, TimeUnit.MILLISECONDS));
        }
        finally
        {
            writer.close();
            bufferErr.close(); // Fehlerpuffer schließen
        }

        input_file.delete();

        // Timing in logfile printen:
        final String timing = "testcase execution time " + (System.currentTimeMillis() - start) + "ms";
        BufferedWriter writer1 = new BufferedWriter(new FileWriter(new File(output_dir, "log.txt"), true));
        writer1.write(timing);
        writer1.close();
        System.out.println(timing);
        // A zero exit code means success; any other exit code is a failure.
        return process.exitValue() == 0;
    }

    /**
     * Collects testcases, optionally limited by the product_id query parameter, and runs them
     * in-process through run_testcase_impl.
     */
    private Object on_run_testcases(Web_request web_request, Web_response web_response)
    {
        this.request = web_request;
        this.response = web_response;
        String product_id = null;

        Optional<String> optional = request().query_param("product_id");
        if (optional.isPresent())
            product_id = optional.get();

        try
        {
            // Any failure while collecting or running is debug-logged and null is returned.
            return run_testcase_impl(emplace_testcases(product_id));
        }
        catch (Exception ex)
        {
            Assert.debug(ex);
            return null;
        }
    }

    /**
     * Loads the single testcase named by the first route parameter and runs it like a one-item
     * list.
     */
    private Object on_run_testcase(Web_request web_request, Web_response web_response)
    {
        this.request = web_request;
        this.response = web_response;
        List<Testcase> array_list = new ArrayList<>();
        try
        {
            array_list.add((Testcase) Managed_document.load("/db/ima/Testcase/"+web_request.route_param(0)+".xml"));
            return run_testcase_impl(array_list);
        }
        catch (Exception ex)
        {
            Assert.debug(ex);
            return null;
        }
    }

    /**
     * Runs each testcase in-process and records it in a new Testresult as a success, an error or a
     * skipped duplicate. The result is stored and the client is redirected to its edit page.
     */
    private Object run_testcase_impl(List<Testcase> testcases) throws Exception
    {
        final Random       rand     = new Random();
        final List<String> test_ids = new ArrayList<>();

        int skipped_counter   = 0;
        boolean intercept    = false;
        int counter              = 0;

        Testresult testresult = (Testresult) Managed_document.create("evvemex/ima/testresult/1.1/config.xml");
        testresult.turn_into(Managed_document.StateType.RICH);
        testresult.transform();

        testresult.set("description", "Resultate von " + testresult.last_modification_string());
        testresult.set("creation_date", testresult.last_modification_string());

        for (Testcase testcase : testcases)
        {
            if (!intercept &&
                    rand.nextInt(1000000) == 777)
                intercept = true;

            if (skipped_counter != 0)
            {
                testresult.increment_cancelled(testcase);
                continue;
            }

            // Two testcases with the same product path, mode and file form one test id, for
            // example "a/b/antrag/f1". Only the first one is run; later ones are counted as
            // skipped.
            final String file_id = testcase.xpath_text("File");
            final String test_id = String.format("%s/%s/%s", testcase.xpath_text("@product_path"), testcase.xpath_text("Mode"), file_id);
            if (test_ids.contains(test_id))
            {
                testresult.increment_skipped(testcase);
                continue;
            }
            // The id is recorded after either outcome, so a duplicate of a failed case is also
            // skipped.
            if (testcase.run_testcase(true))
                testresult.add_testresult(testcase);
            else
            {
                testresult.increment_error(testcase);
            }

            test_ids.add(test_id);

            // Collects on the 1st, 51st, 101st and so on processed case, because counter starts at
            // 0 before the increment.
            if (counter++ % 50 == 0) {
                System.gc();
            }
        }

        testresult.set_stats();
        testresult.setChanged(true);
        testresult.store(File_line.file_line("testcase"));

        String[] string_array = testresult.id().absolute_id().split("/");
        // Takes the last path segment up to its first dot: an id ending in "/abc.xml" gives
        // "/testresult/abc/edit".
        String href = String.format("/testresult/%s/edit", string_array[string_array.length-1].split("\\.")[0]);
        return response().redirect(href);
    }

    /**
     * Jar mode reads testcases from paper archives; otherwise the search starts at ../tariffs.
     * With a product id, the start narrows to that product's path without its last segment:
     * "a/b/c" gives "../tariffs/a/b/".
     */
    public static List<Testcase> emplace_testcases(String product_id) throws Managed_exception {
        final List<Testcase> result = new ArrayList<>();

        if (fixtures.isJarLoaderEnabled())
        {
            return emplace_testcases_from_jar(result, product_id);
        }

        String path = "../tariffs";

        if (product_id != null)
        {
            Product product = (Product) Managed_document.load(product_id);
            String[] products_parts = product.path_to_product().get().split("/");
            String products_path = "";
            for (int i = 0; i < products_parts.length - 1; i++)
                products_path += products_parts[i] + "/";
            path += "/" + products_path;
        }

        File directory = new File(path);

        return emplace_testcases_from_filesystem(directory, result, product_id);
    }

    /**
     * Walks the tree depth first. An entry named "testcases" is handed to
     * match_testcase_in_filesystem and not descended into; other directories are recursed, and
     * plain files are ignored. If a folder cannot be listed, or a deeper step throws, the error is
     * debug-logged and the list collected so far is returned.
     */
    public static List<Testcase> emplace_testcases_from_filesystem(File folder, List<Testcase> result, String product_id)
    {
        try
        {
            for (final File fileEntry : Objects.requireNonNull(folder.listFiles()))
            {
                if (fileEntry.getName().equals("testcases"))
                    match_testcase_in_filesystem(fileEntry, result, product_id);
                else if (fileEntry.isDirectory())
                {
                    emplace_testcases_from_filesystem(fileEntry, result, product_id);
                }
            }
        }
        catch (Exception ex)
        {
            Assert.debug(ex);
        }
        return result;
    }

    /**
     * Without a product id, every product in the release-by-product cache is matched in turn, each
     * filtered by its own id.
     */
    public static List<Testcase> emplace_testcases_from_jar(List<Testcase> result, String product_id) throws Managed_exception
    {
        if (product_id != null)
            match_jar_testcase(result, product_id);
        else
        {
            for (XML_node product : release_by_product.xpath("Result/Product"))
                match_jar_testcase(result, product.xpath_text("@id"));
        }

        return result;
    }


    public static void match_testcase_in_filesystem(File testcase_folder, List<Testcase> result, String product_id)
    {
        File papers_folder = testcase_folder.getParentFile();
        File[] paper_folders = papers_folder.getParentFile().listFiles();
        if (paper_folders == null) return;

        // only scan latest paper
        if (paper_folders.length != 1 && papers_folder.getName().matches("[0-9]{4}-[0-9]{2}"))
        {
            String[] date_parts = papers_folder.getName().split("-");
            if (date_parts.length != 2) return;

            LocalDate paper_date = LocalDate.of(Integer.parseInt(date_parts[0]), Integer.parseInt(date_parts[1]), 1);

            for (File inner_folder : paper_folders)
            {
                // The paper folder itself is skipped when comparing it with its siblings.
                if (papers_folder.getName().equals(inner_folder.getName())) continue;

                String[] current_date_parts = inner_folder.getName().split("-");

                if (inner_folder.isDirectory() && current_date_parts.length == 2)
                {
                    LocalDate date = LocalDate.of(Integer.parseInt(current_date_parts[0]), Integer.parseInt(current_date_parts[1]), 1);
                    if (paper_date.isBefore(date)) return;
                }
            }
        }

        for (final File fileEntry : Objects.requireNonNull(testcase_folder.listFiles()))
        {
            if (fileEntry.isDirectory())
            {
                // Only files one level below a group folder are read; files directly inside
                // testcases are ignored.
                for (final File file : Objects.requireNonNull(fileEntry.listFiles()))
                {
                    try
                    {
                        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                        // A file that does not parse, or does not produce a Testcase, is
                        // debug-logged or ignored and the scan continues.
                        Managed_document document = Managed_document.create(new StringReader(content));

                        if (document instanceof Testcase)
                        {
                            if ((product_id != null) && (!product_id.isEmpty()))
                            {
                                String testcase_product_id = document.xpath_text("/Testcase/Values/References/Reference[@relation='Produkt']/@id");

                                if (testcase_product_id.equals(product_id))
                                    result.add((Testcase) document);
                            }
                            else
                            {
                                // Without a product filter, a testcase is kept only if its
                                // product's release is valid. The first three segments of the
                                // release Path must also equal the paper folder's path after
                                // "tariffs/". Example: Path "a/b/c/d" gives "a/b/c", matching a
                                // folder ending in "tariffs/a/b/c".
                                String current_product_id = document.xpath_text("/Testcase/Values/References/Reference[@relation='Produkt']/@id");
                                String current_release_id = release_by_product.xpath_text("Result/Product[@id = '" + current_product_id + "']/Release/@id");

                                if ((current_release_id != null) && (!current_release_id.isEmpty()))
                                {
                                    Release current_release = (Release)Managed_document.load(current_release_id);
                                    String[] path = current_release.xpath_val("/Release/Path").split("/");
                                    String intended_path = path[0] + "/" + path[1] + "/" + path[2];

                                    String[] folder_path = papers_folder.getAbsolutePath().split("tariffs/");
                                    String testcase_path = folder_path[1];
                                    if (current_release.is_valid() && intended_path.equals(testcase_path))
                                    {
                                        result.add((Testcase) document);
                                    }
                                }
                            }
                        }
                    }
                    catch (IOException | Managed_exception e)
                    {
                        Assert.debug(e);
                    }
                }
            }
        }
    }

    /**
     * Looks up the product's release, then each paper of that release. Every archive entry whose
     * name contains "testcases" is decrypted and parsed, and Testcase documents for the product
     * are collected.
     */
    public static void match_jar_testcase(List<Testcase> result, String current_product_id) throws Managed_exception
    {
        String current_release_id = release_by_product.xpath_text("Result/Product[@id = '" + current_product_id + "']/Release/@id");

        for (XML_node paper_id_node : paper_by_release.xpath("/Result/Release[@id = '" + current_release_id + "']/Paper/@id"))
        {
            XmlDocument paper = null;
            try
            {
                // A paper id that fails validation is debug-logged and that paper is skipped.
                paper = store.load_fixture_xml_document(new Managed_document_id(paper_id_node.text()));
            }
            catch (Invalid_document_id_error e)
            {
                Assert.debug(e);
            }
            if (paper != null)
            {
                String paper_name = paper.xpath_text("/Paper/Path") + ".jar";

                // The archive is expected at <paper path>/paper/<Paper Path>.jar; a missing file
                // is skipped without notice.
                File paper_jar_file = new File(new File(Preferences.app_preferences().getPaperPath(), "paper"), paper_name);
                if (paper_jar_file.exists())
                {
                    try
                    {
                        ZipFile zipFile = new ZipFile(paper_jar_file);
                        Enumeration<? extends ZipEntry> entries = zipFile.entries();
                        while (entries.hasMoreElements())
                        {
                            ZipEntry zipEntry = entries.nextElement();

                            if (zipEntry.getName().contains("testcases"))
                            {
                                ImaStringEncrypter encrypter = new ImaStringEncrypter();

                                try(InputStream io = encrypter.getDecryptingInputStream(zipFile.getInputStream(zipEntry));
                                    InputStreamReader reader = new InputStreamReader(io, StandardCharsets.UTF_8))
                                {

                                    Managed_document document = Managed_document.create(reader);
                                    if (document instanceof Testcase)
                                    {
                                        if ((current_product_id != null) && (!current_product_id.isEmpty()))
                                        {
                                            String testcase_product_id = document.xpath_text("/Testcase/Values/References/Reference[@relation='Produkt']/@id");

                                            if (testcase_product_id.equals(current_product_id))
                                                result.add((Testcase) document);
                                        }
                                        else
                                            result.add((Testcase) document);
                                    }
                                }
                                catch (Throwable e)
                                {
                                    // A failure in one entry is only debug-logged so the remaining
                                    // entries are still read.
                                    Assert.debug(e);
                                }
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        // Only a failure opening or listing the archive is reported as an error.
                        Error_support.report(e);
                    }
                }
            }
        }
    }

    /**
     * Uses the current time in milliseconds as the new document name and writes the resulting id
     * into the element's id attribute. The element becomes the root of a new contract, which is
     * marked changed and assigned.
     */
    protected T create_testcase(XML_element testcase)
    {
        long   cur_timestamp = System.currentTimeMillis();
        String tariff_ids_path = String.format("/db/ima/Testcase/%s.xml", cur_timestamp);
        Managed_configuration managed_configuration = Managed_configuration.config_by_path("evvemex/ima/testcase/1.1/config.xml");

        try
        {
            Managed_document_id timestamp = new Managed_document_id(tariff_ids_path);
            testcase.attr_val("id", timestamp.absolute_id());
            Contract contract = (Contract) managed_configuration.create(timestamp);
            contract.put_default_parameters(new HashMap<>());
            contract.xml_root_element(testcase);
            contract.setChanged();
            contract.assign();

            return (T) contract;
        }
        catch (Managed_exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates an empty rich contract under a timestamp id built by create_document_id.
     */
    public T create_testcase(Testcase base_contract)
    {
        Managed_configuration config = Managed_configuration.config_by_path("evvemex/ima/testcase/1.1/config.xml");

        long cur_timestamp = System.currentTimeMillis();

        try
        {
            Contract contract = (Contract) config.create(create_document_id(String.valueOf(cur_timestamp)));
            contract.turn_into(Managed_document.StateType.RICH);

            contract.assign();
            return (T) contract;
        }
        catch (Managed_exception e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected Managed_stylesheet render_stylesheet()
    {
        return new Managed_stylesheet("evvemex/ima/share/comparison/xsl/comparison.xsl");
    }

    /**
     * The links built in on_run_selenium and on_run_selenium_all use the same "testcase" path
     * prefix.
     */
    @Override
    protected String base_name()
    {
        return "testcase";
    }

    @Override
    protected T create_document(Web_request request)
    {
        try
        {
            final String base_id = request.route_param(0);
            // Without a first route parameter there is no base testcase.
            final Testcase base_contract = base_id == null ? null : (Testcase) Managed_context.getDefaultContext()
                    .load(base_id);

            return create_document(request, base_contract);
        }
        catch (Throwable e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * An XML body from a POST with a Content-Type ending in "xml" takes precedence. Otherwise the
     * "file" query parameter is read, but only if it names an existing file below ../tariffs. If
     * neither yields a document, the new contract is built from base_contract.
     */
    public T create_document(Web_request request, Testcase base_contract)
    {
        try
        {

            XmlDocument testcase = null;

            if (request.header_value("Content-Type").orElse("").endsWith("xml") &&
                    request.method() == Web_request.Method.POST)
            {
                String xml = request.body();
                // An empty body leaves testcase null, which falls back to creating from
                // base_contract.
                if (!xml.isEmpty())
                    testcase = Xml.load(xml, Xml.DocumentType.JAXP_TREE);
            }
            else
            {
                Optional<String> optional = request().query_param("file");
                if (optional.isPresent())
                {
                    File file_testcase = new File(optional.get());
                    if (fad.util.io.Files.is_sub_directory(new File("../tariffs"), file_testcase) && file_testcase.exists())
                    {
                        testcase = Xml.load(file_testcase, Xml.DocumentType.JAXP_TREE);
                    }
                }
            }

            Contract result = testcase != null ? create_testcase(testcase) : create_testcase(base_contract);
            // The base testcase is remembered in documents under the new contract's id.
            if (base_contract != null)
                documents.put(result.id(), base_contract);
            return (T) result;
        }
        catch (Throwable e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected Managed_document_id create_document_id(String timestamp)
    {
        try
        {
            // A timestamp "123" gives "/db/ima/Testcase/123.xml"; a malformed id is rethrown
            // unchecked.
            String tariff_ids_path = String.format("/db/ima/Testcase/%s.xml", timestamp);
            return new Managed_document_id(tariff_ids_path);
        }
        catch (Invalid_document_id_error e)
        {
            throw new RuntimeException(e);
        }
    }
}
