/*
 * Wraps a Testresult as a UI node whose actions open it in a browser or rerun its testcases: all
 * of them, only the failed ones or only the cancelled ones, with the new result shown in IDA or on
 * the web. A rerun collects the selected results and picks the matching Testcase entries from each
 * by XPath. Each testcase is then reloaded from a jar or from a tariff directory, run, and
 * recorded in one new Testresult. Progress is mapped onto a fixed range of 100, and fractional
 * shares are accumulated so they are not lost. The jar route depends on static cache documents
 * that the public three-argument constructor loads.
 */
package net.evvemex.ida.gui.node;

import fad.app.error.Error_support;
import fad.app.impl.Application;
import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.event.Swing_progress_event_listener;
import fad.swingXt.node.UI_node;
import fad.swingXt.node.UI_node_action_base;
import fad.swingXt.node.UI_node_context;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;

import ima.controller.Preferences;
import ima.fixtures.IMA_fixtures;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import managed_data.File_line;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Query_persistent_store;

import net.evvemex.ida.gui.action.Open_action;
import net.evvemex.idif.NativeServiceManager;
import net.evvemex.ima.IMA_app_advisor;
import net.evvemex.ima.gui.node.IMA_ui_node;
import net.evvemex.ima.util.ImaStringEncrypter;
import net.evvemex.xml.om.types.Testcase;
import net.evvemex.xml.om.types.Testresult;

import ixrerix.XML_node;
import ixrerix.XmlDocument;


public class Testresult_node extends IMA_ui_node {

  public Testresult_node(Testresult testresult) {
    super(testresult);
  }


  public Testresult_node(Data_model_base.AbstractRecord database_record) {
    super(database_record);
  }


  @Override
protected SortedSet<Swing_action> create_actions() {
    // The base class's actions are kept and these are appended. Each run command appears twice,
    // once for each show_in_web value, and the pair shares its command string.
    SortedSet<Swing_action> actions = super.create_actions();
    actions.add(new Open_in_web_action());
    actions.add(new Run_testcases_action("cmd_run_all_testcases", "Alle Testf\u00e4lle ausf\u00fchren", false));
    actions.add(new Run_testcases_action("cmd_run_all_testcases", "Alle Testf\u00e4lle ausf\u00fchren (Anzeige im Web)", true));
    actions.add(new Run_testcases_action("cmd_run_failed_testcases", "Fehlgeschlagene Testf\u00e4lle ausf\u00fchren", false));
    actions.add(new Run_testcases_action("cmd_run_failed_testcases", "Fehlgeschlagene Testf\u00e4lle ausf\u00fchren (Anzeige im Web)", true));
    actions.add(new Run_testcases_action("cmd_run_cancelled_testcases", "Abgebrochene Testf\u00e4lle ausf\u00fchren", false));
    actions.add(new Run_testcases_action("cmd_run_cancelled_testcases", "Abgebrochene Testf\u00e4lle ausf\u00fchren (Anzeige im Web)", true));

    return actions;
  } // Builds the actions


  @Override
protected boolean is_valid_popup_action(Swing_action_base action) {
    // Both variants of a command share one string, so they are enabled together. Running all is
    // always offered. Running failed or cancelled testcases is offered when at least one
    // processing node's counter is not the text "0": a result with failed '3' enables it, and all
    // results at '0' disable it.
    switch(action.getActionCommand()) {
    case "cmd_run_all_testcases":
      return true;
    case "cmd_run_failed_testcases":
      for (UI_node node: getProcessingNodes()) {
        Testresult testresult = (Testresult) node.domain_object();
        if (!testresult.get("failed", true).equals("0")) return true;
      }
      return false;
    case "cmd_run_cancelled_testcases":
      for (UI_node node: getProcessingNodes()) {
        Testresult testresult = (Testresult) node.domain_object();
        if (!testresult.get("cancelled", true).equals("0")) return true;
      }
      return false;
    default:
      return super.is_valid_popup_action(action);
    } // switch
  } // is_valid_popup_action



  /**
   * Opens each selected result in the browser through this class's own open_in_browser.
   */
  private static class Open_in_web_action extends UI_node_action_base
  implements Swing_progress_event_listener {

    public Open_in_web_action() {
      this(UI_node_context.global_ui_node_context());
    }


    public Open_in_web_action(UI_node_context context) {
      super(context);
      setActionCommand("cmd_open_in_web");
      setName("\u00d6ffnen (Web)");
    }


    @Override
    protected Open_in_web_action create_ui_node_action(UI_node_context context) {
      return new Open_in_web_action(context);
    } // create_ui_node_action


    @Override
    public boolean doExecute() throws Throwable {
      List<Testresult> testresults = new ArrayList<>();

      Iterator<UI_node> iterator = ui_node_context().current_node_iterator();
      // An empty selection opens nothing and still returns success.
      if (!iterator.hasNext()) return true;
      while(iterator.hasNext()) {
        testresults.add((Testresult) iterator.next().domain_object());
      }

      Optional<URI> web_addr = IMA_app_advisor.instance().web_engine().address();

      for(Testresult testresult: testresults) {
        open_in_browser(web_addr, testresult);
      }

      return true;
    }

  } // Open_in_web_action


  /**
   * Same address rule as for testcases: the absolute id from index 8 to its last dot, lowercased,
   * is appended to the web address text and followed by /edit. An id without a dot at or after
   * index 8 makes substring throw, and an empty address opens nothing.
   */
  static void open_in_browser(Optional<URI> web_addr, Managed_document document) {
    if (web_addr.isPresent()) {
      String document_type_uri = document.id().absolute_id()
                                 .substring(8, document.id().absolute_id().lastIndexOf(".")).toLowerCase();
      String open_uri = web_addr.get().toString().concat(document_type_uri).concat("/edit");
      NativeServiceManager.getServiceManager().getLaunchService().open(open_uri);
    }

  } // open_in_browser


  /**
   * Reruns testcases taken from the selected results. The action command decides which entries of
   * each result are picked, and show_in_web in the parameter map decides where the new result
   * opens.
   */
  private static class Run_testcases_action extends UI_node_action_base
  implements Swing_progress_event_listener {

    /**
     * Only this constructor loads the static store and the cache documents. Copies built by
     * create_ui_node_action use the four-argument constructor and rely on what an earlier call
     * left in the static fields.
     */
    public Run_testcases_action(String action_command, String name, boolean show_in_web) {
      this(UI_node_context.global_ui_node_context(), action_command, name, show_in_web);

      // The jar loader looks up the paper of a testcase in these cache documents:
      if (Run_testcases_action.fixtures.isJarLoaderEnabled()) {
        // The fields are static, so each construction with the jar loader enabled reloads them for
        // every instance. A Managed_exception is reported, and any field not yet assigned keeps
        // its previous value.
        Run_testcases_action.pstore = (Query_persistent_store)Managed_context.getDefaultContext().getDefaultPersistentStore();
        try {
          Run_testcases_action.release_by_product = pstore.load_fixture_xml_document(new Managed_document_id("db/ima/cache/releaseByProduct.xml"));
          Run_testcases_action.paper_by_release = pstore.load_fixture_xml_document(new Managed_document_id("/db/ima/cache/paperByRelease.xml"));
        } catch (Managed_exception exception) {
          Error_support.report(exception);
        }
      }

    }


    public Run_testcases_action(UI_node_context context, String action_command, String name) {
      this(context, action_command, name, false);
    }


    public Run_testcases_action(UI_node_context context, String action_command, String name, boolean show_in_web) {
      super(context);
      setActionCommand(action_command);
      setName(name);
      params = getParameters();
      // The flag is stored as a Boolean, whose toString is "true" or "false"; the comparisons in
      // this class test exactly that text.
      params.put("show_in_web", show_in_web);
    }


    @Override
    protected Run_testcases_action create_ui_node_action(UI_node_context context) {
      // Copies keep the command, display name and flag; the flag is parsed from its text.
      return new Run_testcases_action(context, getActionCommand(), getName(), params.get("show_in_web").toString().equals("true"));
    } // create_ui_node_action


    @Override
    public boolean doExecute() throws Throwable {
      final String action_command = getActionCommand();
      final List<Testresult> testresults = new ArrayList<>();
      // Holds keys across all selected results, so an entry repeated in two results runs only
      // once.
      final List<String> testcases_done =  new ArrayList<>();

      Iterator<UI_node> iterator = ui_node_context().current_node_iterator();
      // Returning on an empty selection also keeps the division by the result count below away
      // from zero.
      if (!iterator.hasNext()) return true;

      while(iterator.hasNext()) testresults.add((Testresult) iterator.next().domain_object());

      final int progress_total = 100; // progress bar always has the range 0 - <progress_total>

      Task task = new Task_base() {
        @Override
        protected void asyncExecution() {
          start_progress(0, progress_total);

          caption("F\u00fchre Testf\u00e4lle aus");
          // Each selected result gets an equal share of the 100 units; with 4 results, step is 25.
          final double step = 100.0 / testresults.size();

          try {

            Testresult testresult = (Testresult)Managed_document.create("evvemex/ima/testresult/1.1/config.xml");
            testresult.turn_into(Managed_document.StateType.RICH);
            testresult.transform();
            testresult.set("description", "Resultate von " + testresult.last_modification_string());
            testresult.set("creation_date", testresult.last_modification_string());

            boolean canceled = false;
            int run_counter = 0;

            for (Testresult run: testresults) {
              final double testresult_step;
              List<XML_node> testcases;

              final int REPORT_COUNT = 50;

              // Failed reruns Testcase entries whose Results/@success is 'false', cancelled reruns
              // Cancelled/Testcase, and any other command takes both. The result's share is split
              // evenly over its entries: with step 25 and 10 entries, each entry is worth 2.5
              // units. A result with no entries gives an infinite share, but its loop never runs,
              // so nothing is added.
              switch(action_command) {
              case "cmd_run_failed_testcases":
                testcases = run.xpath("Testcase[Results/@success = 'false']");
                testresult_step = step / testcases.size();
                break;
              case "cmd_run_cancelled_testcases":
                testcases = run.xpath("Cancelled/Testcase");
                testresult_step = step / testcases.size();
                break;
              default:
                testcases = run.xpath("Testcase | Cancelled/Testcase");
                testresult_step = step / testcases.size();
              } // switch

              for(XML_node testcase: testcases) {

                // Cancellation does not end the loops. This entry and every later entry, in all
                // remaining results, are recorded as cancelled.
                if (canceled) {
                  testresult.increment_cancelled(testcase); // mark as canceled
                } else if (isCanceled()) {
                  this.setDescription("Schreibe alle restlichen Testf\u00e4lle in das Resultat");
                  testresult.increment_cancelled(testcase);
                  canceled = true;
                } else {
                  String full_paper_path = testcase.xpath_text("File");
                  // The progress text is the File path up to its first dot. There is no per-entry
                  // catch, so a File without a dot, or any other exception in these loops, jumps
                  // to the outer catch and the result is neither stored nor opened.
                  this.setDescription(full_paper_path.substring(0, full_paper_path.indexOf(".")));

                  String key = String.format("%s/%s/%s", testcase.xpath_text("@product_path"), testcase.xpath_text("Mode"), full_paper_path);
                  // A repeated product path/Mode/File key is counted as skipped. Its share is
                  // added here because continue jumps past the increment at the end of the loop.
                  if (testcases_done.contains(key)) {
                    testresult.increment_skipped(testcase);
                    increment_progress(precise_progress_increment(testresult_step));
                    continue;
                  }

                  // A null testcase, from a missing file or a failed jar read, counts as an error
                  // just like a failed asset creation or run. The key is recorded either way.
                  Testcase tc = read_testcase(testcase);
                  if (tc != null && tc.create_assets_from_asset_structure() && tc.run_testcase()) {
                    testresult.add_testresult(tc);
                  } else {
                    testresult.increment_error(testcase);
                  }
                  testcases_done.add(key);
                  // System.gc runs after the 1st, 51st, 101st executed entry and so on, counted
                  // across all results.
                  if ((run_counter++ % REPORT_COUNT) == 0) {
                    System.gc();
                  }
                }

                // Cancelled and executed entries both add their share here.
                increment_progress(precise_progress_increment(testresult_step));

              } // for

            } // for

            // Statistics are computed once all entries are recorded; the result is marked changed
            // and stored before it is opened.
            testresult.set_stats();
            testresult.setChanged(true);
            testresult.store(File_line.file_line("testresult"));

            // Open the testresult in the browser or in IDA, depending on the
            // "show_in_web" parameter:

            if (params.get("show_in_web").toString().equals("true")) {
              open_in_browser(IMA_app_advisor.instance().web_engine().address(), testresult);

            } else {
              Open_action open_action = new Open_action(); // Open in IDA
              // The action's parameters, including show_in_web, are passed on together with the
              // stored result's id and config file name.
              open_action.putParameters(params);
              open_action.putParameter("id", testresult.id().absolute_id());
              open_action.putParameter("config", testresult.configuration().getConfigFileName());
              open_action.execute();
            } // if

          } catch (Throwable throwable) {
            // Reported failures still reach end_progress, because the catch does not rethrow.
            Error_support.report(throwable);
          }

          end_progress();
        }

      }; // task


      new Progress_dialog(true, false, new Task[] { task }).show();

      return true;
    }


    /**
     * The reader follows the jar loader flag, the same flag that chose directory at class
     * initialisation.
     */
    private Testcase read_testcase(XML_node test_xml_node) {
      return fixtures.isJarLoaderEnabled()? read_from_jar(test_xml_node) : read_from_tariff(test_xml_node);
    }


    /**
     * Follows the product id to a release id, then to that release's first paper, whose Path plus
     * '.jar' names a file under directory. The first jar entry whose name contains the testcase's
     * File text is decrypted and parsed as UTF-8 into a Testcase. Every failure is reported and
     * yields null, and so do a missing jar and a jar with no matching entry.
     */
    private Testcase read_from_jar(XML_node test_xml_node) {
      try {
        String product_id = test_xml_node.xpath_text("Product/@id");

        // product -> release -> paper, the paper path names the jar
        String release_id = release_by_product.xpath_text("Result/Product[@id = '" + product_id + "']/Release/@id");
        String paper_id = paper_by_release.xpath_text("/Result/Release[@id = '" + release_id + "']/Paper[1]/@id");
        XmlDocument paper = pstore.load_fixture_xml_document(new Managed_document_id(paper_id));
        String product_jar = paper.xpath_text("/Paper/Path") + ".jar";

        File jar_file = new File(directory, product_jar);

        if (jar_file.exists()) {
          String test_case_path = test_xml_node.xpath_text("File");
          try (ZipFile jar = new ZipFile(jar_file)) {
          Enumeration<?> entries = jar.entries();
          while (entries.hasMoreElements()) {
            ZipEntry zi = (ZipEntry)entries.nextElement();
            // Matching is by substring, so a File text found in several entry names selects
            // whichever comes first in the jar's entry order.
            if (zi.getName().contains(test_case_path)) {
              final InputStream inst = new ImaStringEncrypter().getDecryptingInputStream(jar.getInputStream(zi));
              final InputStreamReader reader = new InputStreamReader(inst, StandardCharsets.UTF_8);
              final Testcase testcase = (Testcase)Managed_document.create (reader);
              inst.close();
              reader.close();
              return testcase;
            }
          }
          }
        } // if

      } catch(Throwable throwable) {
        Error_support.report(throwable);
      }
      return null;
    } // read_from_jar


    /**
     * Resolves the file beside the product: the parent of directory/product_path, then
     * testcases/<Mode>/<File>. With product_path 'a/b/p.xml', Mode 'm' and File 't.xml' under
     * '../tariffs', this gives '../tariffs/a/b/testcases/m/t.xml'. A missing file yields null.
     */
    private Testcase read_from_tariff(XML_node test_xml_node) {
      final String product_path = test_xml_node.xpath_text("@product_path");
      final String mode = test_xml_node.xpath_text("Mode");
      final String paper_path = test_xml_node.xpath_text("File");

      try {
        File parent_dir = Paths.get(directory.getPath(), product_path).getParent().toFile();
        File real_test_file = new File(parent_dir, "testcases/" + mode + "/" + paper_path);

        if (real_test_file.exists()) {
          String contents = new String(Files.readAllBytes(real_test_file.toPath()), StandardCharsets.UTF_8);
          return (Testcase) Managed_document.create(new StringReader(contents));
        } // if
      } catch (IOException | Managed_exception ex) {
        // Read and parse failures are not reported here; they are rethrown unchecked, leave the
        // task's loops and reach its outer catch.
        throw new RuntimeException(ex);
      } // try
      return null;
    } // read_from_tariff


    /**
     * Accumulates fractional progress and hands out only whole units. With increments of 2.5 the
     * calls return 2, 3, 2, 3, keeping the remainder in progress_increment_counter; increments
     * below 1 return 0 until enough has built up.
     */
    private int precise_progress_increment(double increment) {
      int result = 0;
      progress_increment_counter += increment;
      if (progress_increment_counter >= 1.0) {
        result = (int)progress_increment_counter;
        progress_increment_counter -= (int)progress_increment_counter;
      }
      return result;
    } // precise_progress_increment

    /**
     * This is instance state, so a remainder left by one execution carries into the next execution
     * of the same action.
     */
    private double progress_increment_counter = 0;

    private final Map<Object, Object> params;
    /**
     * Resolved once at class initialisation from the application's current fixtures. directory is
     * fixed at the same time: the 'paper' folder under the preferences' paper path, or
     * '../tariffs' relative to the working directory.
     */
    private final static IMA_fixtures fixtures = ((IMA_app_advisor)Application.app_advisor()).fixtures_mgr().current();
    private final static File directory = fixtures.isJarLoaderEnabled()? new File(Preferences.app_preferences().getPaperPath(),"paper") : new File("../tariffs");
    /**
     * Assigned only by the three-argument constructor when the jar loader is enabled;
     * read_from_jar reads all three.
     */
    private static Query_persistent_store pstore;
    private static XmlDocument release_by_product;
    private static XmlDocument paper_by_release;

  } // Run_testcases_action

} // Testresult_node
