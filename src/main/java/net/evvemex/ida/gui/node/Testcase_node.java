/*
 * Wraps a Testcase domain object as a UI node and gives it its actions: a LocalDocumentHandler for
 * cmd_open, opening in a browser, two variants of running the selected testcases, and asset
 * creation. Each action collects its domain objects from the current node selection when it
 * executes. Running and asset creation do their work inside a Task shown by a Progress_dialog. A
 * run feeds every selected testcase into one new Testresult, stores it, and then opens it either
 * through the static open_in_browser helper, which the web action also uses, or through
 * Open_action.
 */
package net.evvemex.ida.gui.node;

import fad.app.error.Error_support;
import fad.app.impl.dialog.Progress_dialog;
import fad.collection.Insertion_order_set;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.event.Swing_progress_event_listener;
import fad.swingXt.node.UI_node;
import fad.swingXt.node.UI_node_action_base;
import fad.swingXt.node.UI_node_context;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;
import fad.util.Assert;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.SortedSet;

import managed_data.File_line;
import managed_data.Managed_document;

import net.evvemex.ida.gui.action.Open_action;
import net.evvemex.idif.NativeServiceManager;
import net.evvemex.ima.IMA_app_advisor;
import net.evvemex.ima.gui.node.IMA_ui_node;
import net.evvemex.xml.om.types.Testcase;
import net.evvemex.xml.om.types.Testresult;


public class Testcase_node extends IMA_ui_node {


  public Testcase_node(Testcase testcase) {
    super(testcase);
  }


  public Testcase_node(Data_model_base.AbstractRecord database_record) {
    super(database_record);
  }


  @Override
protected SortedSet<Swing_action> create_actions() {
    // The set is filled in this order. The two run actions differ only in their show_in_web flag,
    // which also selects their display name.
    SortedSet<Swing_action> actions = new Insertion_order_set<>();
    actions.add(new LocalDocumentHandler("cmd_open"));
    actions.add(new Open_in_web_action());
    actions.add(new Run_testcases_action(false));
    actions.add(new Run_testcases_action(true));
    actions.add(new Create_testcase_assets_action());

    return actions;
  } // Builds the actions


  @Override
protected boolean is_valid_popup_action(Swing_action_base action) {
    // The run command is always offered in the popup and the asset command never is; every other
    // command is decided by the base class.
    switch(action.getActionCommand()) {
    case "cmd_run_testcase": return true;
    case "cmd_create_testcase_assets": return false;
    default: return super.is_valid_popup_action(action);
    } // switch
  } // is_valid_popup_action


  @Override
public String getToolTipText() {
    // The tooltip is the wrapped object's description field, converted with toString.
    return domain_object().get("description", true).toString();
  }



  /**
   * Opens every selected testcase in the system browser at the address reported by the web engine.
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


    /**
     * Copies made for another context get the same command and name, because the context
     * constructor sets both.
     */
    @Override
    protected Open_in_web_action create_ui_node_action(UI_node_context context) {
      return new Open_in_web_action(context);
    } // create_ui_node_action


    @Override
    public boolean doExecute() throws Throwable {
      // All selected nodes are cast to Testcase before anything opens, so a domain object of
      // another type throws a ClassCastException first.
      List<Testcase> testcases = new ArrayList<>();

      Iterator<UI_node> iterator = ui_node_context().current_node_iterator();
      // An empty selection opens nothing and still returns success.
      if (!iterator.hasNext()) return true;
      while(iterator.hasNext()) {
        testcases.add((Testcase) iterator.next().domain_object());
      }

      // The address is read once for the whole selection; if it is empty, open_in_browser does
      // nothing for each testcase.
      Optional<URI> web_addr = IMA_app_advisor.instance().web_engine().address();

      for(Testcase testcase: testcases) {
        open_in_browser(web_addr, testcase);
      }

      return true;
    }

  } // Open_in_web_action


  /**
   * Builds an edit page address from the document's absolute id and launches it; an empty web
   * address opens nothing.
   */
  static void open_in_browser(Optional<URI> web_addr, Managed_document document) {
    if (web_addr.isPresent()) {
      // Takes the characters from index 8 up to the last dot and lowercases them; for an id of
      // length 20 whose last dot is at index 16, characters 8 to 15 are used. An id without a dot,
      // or whose last dot lies before index 8, makes substring throw
      // StringIndexOutOfBoundsException.
      String document_type_uri = document.id().absolute_id()
                                 .substring(8, document.id().absolute_id().lastIndexOf(".")).toLowerCase();
      // No separator is inserted: an address text ending in '/' plus path 'x/y' gives
      // '<address>x/y/edit'.
      String open_uri = web_addr.get().toString().concat(document_type_uri).concat("/edit");
      NativeServiceManager.getServiceManager().getLaunchService().open(open_uri);
    }

  } // open_in_browser


  /**
   * Runs every selected testcase into one new Testresult inside a progress task and then opens the
   * stored result. show_in_web, kept in the parameter map, chooses between the browser and
   * Open_action.
   */
  private static class Run_testcases_action extends UI_node_action_base
  implements Swing_progress_event_listener {

    public Run_testcases_action(boolean show_in_web) {
      this(UI_node_context.global_ui_node_context(), show_in_web);
    }


    public Run_testcases_action(UI_node_context context) {
      this(context, false);
    }


    public Run_testcases_action(UI_node_context context, boolean show_in_web) {
      super(context);
      setActionCommand("cmd_run_testcase");
      if (show_in_web) {
        setName("Ausf\u00fchren (Anzeige im Web)");
      } else {
        setName("Ausf\u00fchren");
      }
      // The flag goes into the map returned by getParameters. That map is later passed to
      // Open_action through putParameters.
      params = getParameters();
      params.put("show_in_web", Boolean.valueOf(show_in_web));
    }


    @Override
    protected Run_testcases_action create_ui_node_action(UI_node_context context) {
      // The flag is read back by comparing its text with "true", so the stored Boolean survives
      // the copy.
      return new Run_testcases_action(context, params.get("show_in_web").toString().equals("true"));
    } // create_ui_node_action


    @Override
    public boolean doExecute() throws Throwable {
      final int REPORT_COUNT = 50;

      final List<Testcase> testcases = new ArrayList<>();
      Random random = new Random();
      // Keys of testcases already executed in this run; as a list, each lookup scans all earlier
      // keys.
      List<String> testcases_done = new ArrayList();

      Iterator<UI_node> iterator = ui_node_context().current_node_iterator();
      if (!iterator.hasNext()) return true;
      while(iterator.hasNext()) testcases.add((Testcase) iterator.next().domain_object());

      Task task = new Task_base() {

        @Override
        protected void asyncExecution() {
          int run = 0;
          // The bar spans one unit per selected testcase. The finally block adds one unit for each
          // testcase, whether it ran, was skipped, was cancelled or failed.
          start_progress(0, testcases.size());
          caption("F\u00fchre Testf\u00e4lle aus");

          try {
            // A fresh result is created for each execution and enriched; description and
            // creation_date both take its last modification string.
            Testresult testresult = (Testresult)Managed_document.create("evvemex/ima/testresult/1.1/config.xml");
            testresult.turn_into(Managed_document.StateType.RICH);
            testresult.transform();
            testresult.set("description", "Resultate von " + testresult.last_modification_string());
            testresult.set("creation_date", testresult.last_modification_string());

            boolean canceled = false;

            boolean bang = false;
            int run_of_bang = 0;

            for (Testcase testcase: testcases) {

              try {

                if (!bang && random.nextInt(1000000) == 777)  {
                  bang = true;
                  run_of_bang = run;
                }

                // Once cancellation is seen the loop does not stop. Each remaining testcase is
                // still recorded as cancelled, so the result covers the whole selection.
                if (canceled) {
                  testresult.increment_cancelled(testcase); // mark as canceled
                  continue;
                }

                // isCanceled is consulted only until it first returns true; after that the local
                // flag handles the rest.
                if (isCanceled()) {
                  this.setDescription("Schreibe alle restlichen Testf\u00e4lle in das Resultat");
                  testresult.increment_cancelled(testcase);
                  canceled = true;
                  continue;
                }

                String full_paper_path = testcase.xpath_text("File");
                // The progress text is the File path up to its first dot, so 'a/b.xml' shows
                // 'a/b'. A path without a dot makes substring throw, which the catch counts as an
                // error.
                this.setDescription(full_paper_path.substring(0, full_paper_path.indexOf(".")));

                // Testcases with the same product path, Mode and File share one key, such as
                // 'p/m/f.xml'; only the first is executed and later ones are counted as skipped.
                String key = String.format("%s/%s/%s", testcase.xpath_text("@product_path"), testcase.xpath_text("Mode"), full_paper_path);
                if (!testcases_done.contains(key)) {
                  // run_testcase is not called when asset creation returns false. Either false
                  // counts as an error, and the key is recorded in both cases, so a duplicate is
                  // not retried.
                  if (testcase.create_assets_from_asset_structure() && testcase.run_testcase()) {
                    testresult.add_testresult(testcase);
                  } else {
                    testresult.increment_error(testcase);
                  }
                  testcases_done.add(key);
                  // System.gc runs after the 1st, 51st, 101st executed testcase and so on; skipped
                  // and cancelled ones do not advance run.
                  if ((run++ % REPORT_COUNT) == 0) {
                    System.gc();
                  }
                } else {
                  testresult.increment_skipped(testcase);
                }

              } catch (Throwable error) {
                // A failure of one testcase is logged and counted as an error, and the loop goes
                // on with the next.
                Assert.debug(error);
                testresult.increment_error(testcase);

              } finally {
                increment_progress();
              }

            } // for

            // Statistics are computed after all increments; the result is then marked changed and
            // stored before it is opened.
            testresult.set_stats();
            testresult.setChanged(true);
            testresult.store(File_line.file_line("testcase"));

            // Open the testresult in the browser or in IDA, depending on the
            // "show_in_web" parameter:

            if (params.get("show_in_web").toString().equals("true")) {
              open_in_browser(IMA_app_advisor.instance().web_engine().address(), testresult);

            } else {
              Open_action open_action = new Open_action(); // Open in IDA
              open_action.putParameters(params);
              if (bang) {
                open_action.putParameter("l", String.valueOf(run_of_bang));
              }
              // Open_action receives the action's parameters plus the stored result's id and
              // configuration file name.
              open_action.putParameter("id", testresult.id().absolute_id());
              open_action.putParameter("config", testresult.configuration().getConfigFileName());
              open_action.execute();
            } // if

          } catch (Throwable tr) {
            // Errors while creating, storing or opening the result are reported. end_progress
            // still runs because the catch does not rethrow.
            Error_support.report(tr);
          }

          end_progress();
        }

      }; // task

      new Progress_dialog(parent_app_window(), true, false, new Task[] { task }).show();

      return true;
    }

    private final Map<Object, Object> params;

  } // Run_testcases_action



  /**
   * Creates the assets of the first selected testcase and opens the document that creation
   * produced; any further selected nodes are ignored.
   */
  private static class Create_testcase_assets_action extends UI_node_action_base
  implements Swing_progress_event_listener {

    public Create_testcase_assets_action() {
      this(UI_node_context.global_ui_node_context());
    }


    public Create_testcase_assets_action(UI_node_context context) {
      super(context);
      setActionCommand("cmd_create_testcase_assets");
      setName("Assets vom Testfall anlegen");
      params = getParameters();
    }


    @Override
    protected Create_testcase_assets_action create_ui_node_action(UI_node_context context) {
      return new Create_testcase_assets_action(context);
    } // create_ui_node_action


    @Override
    public boolean doExecute() throws Throwable {
      Iterator<UI_node> iterator = ui_node_context().current_node_iterator();
      if (!iterator.hasNext()) return true;
      final Testcase tc = (Testcase) iterator.next().domain_object();

      Task task = new Task_base() {

        @Override
        protected void asyncExecution() {
          start_progress();
          caption("Erstelle Assets");

          try {
            // Only a true return leads to opening. created_doc is read after the call and
            // transformed before Open_action receives its id and config.
            if (tc.create_assets_from_asset_structure(true)) {
              final Managed_document created_doc = tc.created_doc;
              created_doc.transform(true);

              Open_action open_action = new Open_action();
              open_action.putParameters(params);
              open_action.putParameter("id", created_doc.id().absolute_id());
              open_action.putParameter("config", created_doc.configuration().getConfigFileName());
              open_action.execute();
            } // if
          } catch (Throwable throwable) {
            // Failures are reported and the progress still ends below.
            Error_support.report(throwable);
          }

          end_progress();
        }

      }; // task

      new Progress_dialog(task).show();

      return true;
    }

    private final Map<Object, Object> params;

  } // Create_testcase_assets_action

} // Testcase_node
