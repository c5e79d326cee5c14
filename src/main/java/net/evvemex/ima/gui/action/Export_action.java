/*
 * Exports the nodes selected in the UI node context into a directory the user picks. After the
 * chooser returns a folder, an anonymous task walks the selection iterator. It asks each
 * contact-base or incoming-mail node to create its file for that folder and copies the file there,
 * while a progress dialog shows the run. The export_archive flag is kept in the action's parameter
 * map, read back for every node and passed on when the action is cloned.
 */
package net.evvemex.ima.gui.action;

import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.INDirectoryChooser;
import fad.swingXt.INDirectoryChooserPane;
import fad.swingXt.node.UI_node_action_base;
import fad.swingXt.node.UI_node_context;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;
import fad.util.io.Files;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JLabel;

import galteza.text.Strings;

import net.evvemex.ima.gui.node.Contact_base_ui_node;
import net.evvemex.ima.gui.node.IMA_ui_node;
import net.evvemex.ima.gui.node.Inex_incoming_mail_ui_node;

/** Export */
public class Export_action extends UI_node_action_base {

  /**
   * The action's own parameter map; export_archive is stored here so both the task and
   * create_ui_node_action can read it.
   */
  private final Map<Object, Object> params;

  public Export_action(String name, boolean export_archive) {
    this(UI_node_context.global_ui_node_context(), name, export_archive);
  }

  Export_action(UI_node_context ui_node_context, String name, boolean export_archive) {
    super(ui_node_context);
    setActionCommand("cmd_export");
    setName(name);
    setAsyncExecutionEnabled(false);   // exportiere direkt im EDT
    params = getParameters();

    params.put("export_archive", export_archive);
  }

  @Override
  protected boolean doExecute() throws Throwable {
    setProgressText("Exportieren");

    // The task consumes this same iterator later, and hasNext does not advance it, so no node is
    // lost by this check.
    Iterator it = ui_node_context().current_node_iterator();
    if (! it.hasNext()) {   // keine Objekte da?
      // An empty selection returns false, while a cancelled chooser below returns true.
      return false;
    }

    INDirectoryChooser chooser = new INDirectoryChooser();
    chooser.setDialogTitle("Zielverzeichnis wählen");
    chooser.setAccessory(new JLabel("Bitte wählen Sie ein Verzeichnis aus"));

    // zeige Verzeichnisauswahl an; Ergebnis 1 bedeutet Abbruch
    int dialog_result = chooser.showDialog(new INDirectoryChooserPane(), "Auswählen");
    File selected_dir = chooser.getSelectedFile();
    if (dialog_result == 1 || selected_dir == null) {
      return true;   // cancelled: skip
    }

    Task_base task_base = new Task_base() {
      @Override
      protected void asyncExecution() throws Throwable {
        // Progress runs from 0 to the context's node count and advances once per node, including
        // nodes that are skipped below.
        fireProgressStarted(0, ui_node_context().count());

        while (it.hasNext()) {
          IMA_ui_node ima_ui_node = (IMA_ui_node) it.next();
          fireProgressIncremented();

          setDescription("Exportiere " + ima_ui_node.getMNDocument().description());

          // Only contact-base and incoming-mail nodes produce a file; any other IMA_ui_node is
          // passed over without output.
          if (ima_ui_node instanceof Contact_base_ui_node) {
            export_contact_base((Contact_base_ui_node) ima_ui_node);
          } else if (ima_ui_node instanceof Inex_incoming_mail_ui_node) {
            export_mail((Inex_incoming_mail_ui_node) ima_ui_node);
          }
        }
      }

      private void export_contact_base(Contact_base_ui_node contact_base_ui_node) throws Throwable {
        // String.valueOf turns a missing flag into "null", which parseBoolean reads as false, so
        // an absent export_archive exports without the archive.
        Files.copyFileToDirectory(
            contact_base_ui_node.createFile(
                Boolean.parseBoolean(Strings.nullToEmpty(String.valueOf(params.get("export_archive")))),
                selected_dir),
            selected_dir,
            true);
      }

      private void export_mail(Inex_incoming_mail_ui_node inex_incoming_mail_ui_node) throws Throwable {
        Files.copyFileToDirectory(
            inex_incoming_mail_ui_node.createFile(
                Boolean.parseBoolean(Strings.nullToEmpty(String.valueOf(params.get("export_archive")))),
                selected_dir),
            selected_dir,
            true);
      }
    };
    task_base.progress_source_helper(progressSourceHelper());
    task_base.messageSourceHelper(messageSourceHelper());

    // The progress dialog receives the task, whose progress and messages were routed to this
    // action's helpers just before.
    new Progress_dialog(parent_app_window(), new Task[]{task_base}).showPage();

    return true;
  }

  /** {@inheritDoc} */
  @Override
  protected UI_node_action_base create_ui_node_action(UI_node_context ui_node_context) {
    // The clone keeps the current export_archive flag but always takes the fixed name
    // "Exportieren" rather than this action's name.
    return new Export_action(
        ui_node_context,
        "Exportieren",
        (Boolean) params.get("export_archive"));
  }

}
