package net.evvemex.ima.gui.action;

import de.zendavio.util.Assert;

import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.INDirectoryChooser;
import fad.swingXt.INDirectoryChooserPane;
import fad.swingXt.node.UI_node_action_base;
import fad.swingXt.node.UI_node_context;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;
import fad.util.io.Files;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;

import galteza.text.Strings;

import managed_data.Managed_document;
import managed_data.Managed_exception;

import net.evvemex.ima.gui.node.Mail_template_ui_node;

/**
 * Exports all selected templates and their follow-up templates in one single xml. One export per selection.
 *
 * <p>This action does not have any parameters. The user can store the file anywhere in the file system
 * by choosing the desired directory. The created file has a platform safe name according to the first
 * name of all exported templates.</p>
 */
public class Export_mail_template_action extends UI_node_action_base {

  /**
   * Default ctor.
   */
  public Export_mail_template_action() {
    this(UI_node_context.global_ui_node_context(), "Exportieren");
  }

  public Export_mail_template_action(String name) {
    this(UI_node_context.global_ui_node_context(), name);
  }

  public Export_mail_template_action(UI_node_context ui_node_context, String name) {
    super(ui_node_context);
    setActionCommand("cmd_export_mail_template");
    setName(name);

    setAsyncExecutionEnabled(false);   // exportiere direkt im EDT
  }

  @Override
  protected boolean doExecute() throws Throwable {
    setProgressText("Exportieren");

    // The task below consumes this iterator, so each execution can walk the selection only once.
    Iterator it = ui_node_context().current_node_iterator();
    if (! it.hasNext()) {   // keine Objekte da?
      return false;
    }

    INDirectoryChooser chooser = new INDirectoryChooser();
    chooser.setDialogTitle("Zielverzeichnis wählen");
    chooser.setAccessory(new JLabel("Bitte wählen Sie ein Verzeichnis aus"));

    // zeige Verzeichnisauswahl an; Ergebnis 1 bedeutet Abbruch
    int dialog_result = chooser.showDialog(new INDirectoryChooserPane(), "Auswählen");
    final File selected_dir = chooser.getSelectedFile();
    if (dialog_result == 1 ||
        selected_dir == null) {   // cancelled
      return true;   // skip
    }

    final Task_base task_base = new Task_base() {
      @Override
      protected void asyncExecution() throws Throwable {
        // The range is unknown until follow-ups are resolved; it is reset once the list size is
        // known.
        fireProgressStarted(0, 0);
        setDescription("Exportiere Vorlagen");

        // hole IDs der ausgewählten Dokumente
        final Set<String> ids = new HashSet<>();

        // The set drops duplicate ids, so each selected template is loaded once.
        while (it.hasNext()) {
          fireProgressIncremented();

          // hole Absolute-ID:
          Managed_document template = ((Mail_template_ui_node) it.next()).getMNDocument();

          if (template == null) {
            continue;
          }

          ids.add(template.id().absolute_id());
        }

        // return if no valid templates available
        if (ids.isEmpty()) {
          // Nothing is written when no selected node has a document, but progress is still ended.
          fireProgressEnded();
          return;
        }

        List list = get_linked_templates(ids);     // holen aller man. Dokumente

        fireProgressStarted(0, list.size());
        String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-15\"?>\n<data type=\"Mail-Templates\">";

        String first_name = "";
        for (Managed_document managed_document : (List<Managed_document>) list) {
          fireProgressIncremented();

          if (managed_document == null) {
            continue;
          }
          managed_document.turn_into(Managed_document.StateType.RICH);
          xml = xml.concat(managed_document.toXml(false)); // append doc_xml
          // The first document with a non-empty name names the file. Selected ids come from a
          // HashSet, so which selected template wins does not follow selection order.
          if (first_name.isEmpty()) {
            first_name = managed_document.xpath_text("Name");
          }
        }
        xml = xml.concat("\n</data>");

        // erzeuge temp file, verschiebe es ins Zielverzeichnis
        final File file = tmp_file(xml, first_name);
        if (file != null) {
          move_to_folder(file, selected_dir);
        }
        fireProgressEnded();
      }
    };
    task_base.progress_source_helper(progressSourceHelper());
    task_base.messageSourceHelper(messageSourceHelper());

    new Progress_dialog(parent_app_window(), new Task[]{task_base}).show();

    return true;
  }

  /**
   * Returns a list of all templates directly- and indirectly connected by followUps (iteratively)
   *
   * @param ids the possible template ids
   * @return a flat list of managed documents of all linked templates
   * @throws Managed_exception thrown by Mnd#load
   */
  private List<Managed_document> get_linked_templates(Set<String> ids) throws Managed_exception {
    List list = new ArrayList();

    Set deps = ids;
    // Works in rounds: each round loads the follow-up ids found in the previous one. Skipping
    // documents already listed is what ends the loop on cycles. For A → B → A, round 1 adds A,
    // round 2 adds B, and round 3 finds A listed and queues nothing.
    do {
      Set previous_deps = deps;
      deps = new HashSet<>();
      for (String id : (Set<String>) previous_deps) {

        Managed_document mnd = Managed_document.load(id);
        // Ids that fail to load are dropped, and their follow-ups are never visited.
        if (mnd == null || list.contains(mnd)) {    // each template can be exported once at most
          continue;
        }
        final String followUpTemplate_id = Strings.nullToEmpty(mnd.xpath_val("FollowUp/Template"));
        if (!followUpTemplate_id.isEmpty()) {
          deps.add(followUpTemplate_id);
        }

        list.add(mnd);
      }
    } while (!deps.isEmpty());
    return list;
  }

  /**
   * @param content       the desired content of the file
   * @param template_name the (full) name of the template
   * @return the template file
   * @throws IOException
   */
  public File tmp_file(String content, String template_name) throws IOException {

    final String file_name = Files.escapeToFileSystemSafeName("IMA-Vorlage_".concat(template_name).concat(".xml"), true, 128);
    // The temp file only supplies a location in the temp directory. It is renamed to the readable
    // name there, replacing any file of that name left from an earlier export.
    final File file_temp = File.createTempFile("temp_", ".xml");
    final Path path_target = file_temp.toPath().resolveSibling(file_name);
    java.nio.file.Files.move(file_temp.toPath(), path_target, StandardCopyOption.REPLACE_EXISTING);
    final File file = path_target.toFile();

    // false truncates rather than appends.
    try (final FileOutputStream fos = new FileOutputStream(file, false);
         final OutputStreamWriter osw = new OutputStreamWriter(fos, Charset.forName("ISO-8859-15"));
         final BufferedWriter out = new BufferedWriter(osw)) {
      out.write(content);
    } catch (IOException e) {
      // A write failure goes to Assert.debug and is rethrown, so the file is neither returned
      // nor moved.
      Assert.debug(e);
      throw e;
    }

    return file;
  }

  /**
   * Moves {@code file} to {@code folder} retaining the {@code file}'s name.
   * If a file of that name already exists, " copy" (" Kopie" for German) and,
   * from the second copy on, an incrementing number are appended:
   * {@code name.xml}, {@code name copy.xml}, {@code name copy 2.xml} and so on.
   *
   * @param file   the file
   * @param folder the folder
   * @throws IOException
   */
  private void move_to_folder(File file, File folder) throws IOException {
    if (!folder.exists()) {
      folder.mkdirs();
    }
    // If the folder cannot be created or is not a directory, nothing is moved and the file stays
    // in the temp directory.
    if (folder.isDirectory()) { // just to make sure, this should be already the case if following call is fine
      int copy_index = 1;
      final String fileName = file.getName();
      // The name must contain a '.'; tmp_file always ends it with ".xml".
      String realFileName = fileName.substring(0, fileName.lastIndexOf('.'));
      final String extension = fileName.substring(fileName.lastIndexOf('.'));
      File target = new File(folder, fileName);
      String copy = System.getProperty("user.language");
      copy = "de".equals(copy)
          ? "Kopie"
          : "copy";
      while (target.exists()) {
        String revision = realFileName + ' ' + copy;
        if (copy_index > 1) {
          revision = revision + ' ' + copy_index;
        }
        revision = revision + extension;
        target = new File(folder, revision);
        ++copy_index;
      }
      // REPLACE_EXISTING only matters if a file appears at the chosen name after the exists()
      // check.
      java.nio.file.Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /** {@inheritDoc} */
  @Override
  protected UI_node_action_base create_ui_node_action(UI_node_context ui_node_context) {
    return new Export_mail_template_action(ui_node_context, "Exportieren");
  }

}
