/*
 * Lets the user name an update file, either by typing a path or by picking it in a file chooser,
 * and allows Next only once the file passes the manager's check. A caret listener on the text
 * field reacts to each change of text. An existing file that the manager accepts enables Next and
 * starts CheckUpdateFileOperation through the wizard container, and that operation adds the file
 * to the manager; any other path clears the message or shows an invalid-file error. When the
 * operation stops, executionStopped checks the file again, sets canNext and the message, and
 * re-enables the inputs. Error codes reported by the operation are turned into page errors by
 * on_message.
 */
package net.evvemex.update.wizard;

import fad.app.impl.Application;
import fad.swingXt.Swing;
import fad.swingXt.Swing_panel;
import fad.swingXt.action.ActionFace;
import fad.swingXt.event.Message_event_listener;
import fad.swingXt.event.Message_event_object;
import fad.swingXt.task.Task_base;
import fad.swingXt.wizard.AbstractWizardPage;
import fad.util.io.Files;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.filechooser.FileFilter;

import net.evvemex.update.InvalidUpdateException;
import net.evvemex.update.Update_manager;

/**
 * Seite im Aktualisierungsassistenten, bei der eine Aktualisierungsdatei
 * angegeben werden muss.
 */
class ChooseUpdateFilePage extends AbstractWizardPage implements Message_event_listener {
  // Update-Manager:
  private Update_manager updateMgr;
  
  // Textfeld fuer Dateiangabe:
  private JTextField fileField = new JTextField();
  
  // Button zum Auswaehlen der Datei:
  private JButton fileButton = new JButton("Wählen");
  
  // Datei-Auswahl-Dialog:
  private JFileChooser fileChooser = new JFileChooser();
  
  // Aktion zur Pruefung, ob Datei gueltig ist:
  private CheckUpdateFileOperation checkUpdateFileOperation = new CheckUpdateFileOperation();
  
  // Angegebene Datei:
  private File file;
    
  // Angabe, ob Seite abgeschlossen ist:
  private boolean canNext = false;
  /**
   * Returned by canPrevious, so going back stays allowed, including after a check has run.
   */
  private boolean canPrevious = true;
  
  /**
   * ChooseUpdateFilePage.
   */
  public ChooseUpdateFilePage(Update_manager update_manager) {
    // Id under which the wizard knows this page. ChooseUpdateTypePage returns it from getNextPage
    // for the file option.
    super("CHOOSE_UPDATE_PAGE");
    
    // Fields:
    this.updateMgr = update_manager;
    
    // Titel:
    this.setTitle("Aktualisierungsdatei wählen");
    
    // Hilfetext:
    String text = "<html>" +
                    "<p>Bitte wählen Sie eine Aktualisierungsdatei aus.</p>" +
                  "</html>";
    
    // Hilfe-Text hinzufuegen:
    this.setDescription(text);
  }
  
  /**
   * create_component().
   */
  @Override
  protected JComponent create_component() {
    JPanel panel = new Swing_panel(new GridBagLayout());
    
    JPanel   fileSelPanel;   // Dateiauswahlfeld
    
    // Dateiauswahl:
    fileSelPanel = new Swing_panel(new BorderLayout(5, 5));
    
    // Button zum Auswählen der Datei hinzufügen:
    fileButton.addActionListener(new FileButtonHandler());
    
    // The update-file filter is the only one offered, because the accept-all filter is switched
    // off on the next line.
    fileChooser.addChoosableFileFilter(new UpdateFileFilter());
    fileChooser.setAcceptAllFileFilterUsed(false);
    // Directories can be approved in the chooser as well. A directory path in the text field only
    // clears the message and leaves canNext unchanged.
    fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    fileChooser.setMultiSelectionEnabled(false);
    
    // Errors reported while the check operation runs arrive in on_message, which turns them into
    // the page's error text.
    checkUpdateFileOperation.addMessageListener(this);
    
    fileField.addCaretListener(new CaretListener() {
      // Last text that was handled. Caret events that leave the text unchanged are skipped, so
      // only an actual change of text leads to a check.
      private String oldText = "";
      
      public void caretUpdate(CaretEvent event) {
        String newText = fileField.getText();

        // Because oldText starts as an empty string, a first event on an empty field does nothing.
        // Typing "a" is a change and runs the checks below.
        if (oldText != null && !oldText.equals(newText)) {
          oldText = newText;
  
          // Datei auswählen:
          boolean isValid = isValidUpdateFile();
          File  file = getFile();
  
          // A valid file enables Next at once and then runs the operation that adds it to the
          // manager. executionStopped later confirms canNext or takes it back.
          if (isValid) {
            // File valid:
            canNext = true;
            getWizardContainer().updateButtons();
            getWizardContainer().run(checkUpdateFileOperation);
            
            // The choose button and text field stay disabled while the check runs. executionStopped
            // enables them again.
            fileButton.setEnabled(false);
            fileField.setEnabled(false);
          }
          else {
            // getFile always returns a new File, so this test cannot hit null. A directory only
            // clears the message and keeps the previous canNext.
            if (file.isDirectory()) {
              setMessage(null);
            }
            // Ungueltige Datei, falls eine Datei vorhanden ist:
            else if (existsUpdateFile() && !isValid) {
              // An existing regular file that failed the manager's check gets the invalid-file
              // error. A path that points to nothing clears the message instead.
              canNext = false;
              setInvalidFileError();
              getWizardContainer().updateButtons();
            }
            // Datei fehlt, wenn noch Kein Dateiname eingegeben wurde:
            else {
              // Datei fehlt:
              canNext = false;
              setMessage(null);
              getWizardContainer().updateButtons();
            }
          }
        }
      }
    });
    fileSelPanel.add(fileField, BorderLayout.CENTER);
    fileSelPanel.add(fileButton, BorderLayout.EAST);
    
    // Layout:
    panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    
    // Hintergrundpanel mit Dateiauswahl:
    GridBagConstraints gridBagCons = Swing.makeGBC(0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL);
    gridBagCons.weighty = 1.0;
    // Both weights are 1.0, so the selector takes the full width and stays at the top.
    gridBagCons.weightx = 1.0;
    panel.add(fileSelPanel, gridBagCons);
    
    return panel;
  }
  
  /*
   * Fehler: zeige ungueltige Aktualisierungsdatei an.
   */
  protected void setInvalidFileError() {
    // Goes through the override below, so this error shows only while the text field is not empty.
    setErrorMessage(
      "<html>" +
        "<p>Ungültige Aktualisierungsdatei. " +
           "Bitte wählen Sie eine gültige Aktualisierungsdatei aus.</p>" +
      "</html>"
    );
  }
  
  protected void setValidFileMessage() {
    setMessage(
        "<html>" +
          "<p>" +
            "Sie haben eine gültige Aktualisierungsdatei gewählt. Klicken Sie auf \"Weiter\"." +
          "</html></p>"
      );
    // Refreshes the wizard buttons so that Next reflects canNext. executionStopped sets canNext
    // before calling this method.
    getWizardContainer().updateButtons();
  }
  
  /*
   * isValidUpdateFile().
   */
  private boolean isValidUpdateFile() {
    boolean      valid;                // Ist die Datei gueltig
    
    // Pruefen, ob es sich um eine gueltige Aktualisierungsdatei handelt:
    File file = getFile();
    // A missing path or a directory counts as invalid without asking the manager. Only an existing
    // regular file is passed to isValidUpdateFile.
    if (file.exists() && file.isFile()) {
      valid = updateMgr.isValidUpdateFile(file);
    }
    else {
      valid = false;
    }
    
    return valid;
  }
  
  /*
   * isPageComplete().
   */
  @Override
  public boolean isPageComplete() {
    // Seite ist fertig, wenn Datei korrekt war:
    return canNext;
  }
  
  /*
   * existsUpdateFile().
   */
  private boolean existsUpdateFile() {
    File    file;          // Datei mit Pfad
    
    // Angabe, ob Datei existiert:
    file = getFile();
    if (file != null && file.exists() && file.isFile()) {
      return true;
    }
    else {
      return false;
    }
  }
  
  /*
   * getFile().
   */
  private File getFile() {
    String text = fileField.getText();
    // Each call replaces the file field with a new File built from the current text. The operation
    // therefore adds the path read by the most recent caller.
    file = new File(text);
    return file;
  }
  
  /**
   * canFinish().
   */
  @Override
  public boolean canFinish() {
    // The wizard never finishes from this page; getNextPage continues it to the confirmation page.
    return false;
  }


  /**
   * getNextPage().
   */
  @Override
  public String getNextPage() {
    // Fixed target: a file that passed the check is handled next by the confirmation page.
    return "UPDATE_CONFIRMATION_PAGE";
  }
  
  /**
   * getPreviousPage().
   */
  @Override
  public String getPreviousPage() {
    // Back always leads to the page for choosing the update type.
    return "CHOOSE_INSTALLATION_TYPE_PAGE";
  }

  public boolean canNext() {
    return canNext;
  } 
  
  /**
   * setErrorMessage(String error).
   */
  @Override
  public void setErrorMessage(String error_message) {
    // Wenn keine Datei angegeben wurde, kann die Fehlermeldung
    // ausgeblendet werden:
    if (fileField.getText() == null || fileField.getText().length() <= 0) {
      // An empty field hides any error, so clearing the text also removes an old invalid-file
      // message.
      super.setErrorMessage(null);
    }
    else {
      super.setErrorMessage(error_message);
    }
  }
  
  /**
   * canPrevious().
   */
  public boolean canPrevious() {
    return canPrevious;
  }
  
  /*********************************************************
   ************** Event handling ***************************
   *********************************************************/
  
  /*
   * FileButtonHandler().
   */
  class FileButtonHandler implements ActionListener {
    
    public void actionPerformed(ActionEvent event) {
      // JFileChooser anzeigen:
      Window owner = SwingUtilities.getWindowAncestor(ChooseUpdateFilePage.this.getWizardContainer().getComponent());
      int    action;
      
      // The dialog is opened over the wizard's window. Only an approved, non-null selection is
      // copied into the text field, where the caret listener then checks it.
      action = fileChooser.showOpenDialog(owner);
      
      // Wenn eine Datei ausgewaehlt wurde, den Dateinamen im JTextField anzeigen:
      if (action == JFileChooser.APPROVE_OPTION) {
        File file = fileChooser.getSelectedFile();
        if (file != null) {
          fileField.setText(file.getAbsolutePath());
        }
      }
    }
  }
  
  
  /**
   * UpdateFileFilter().
   */
  class UpdateFileFilter extends FileFilter {

    @Override
    public boolean accept(File file) {
      // Angabe, ob es sich um eine Aktualisierungsdatei handelt:
      String extension = Files.getExtension(file);
      // The iuf extension alone is not enough: the manager must also accept the file before it is
      // listed. For example, a.iuf rejected by the manager is hidden, while a folder is always
      // listed.
      if (extension != null && extension.equals("iuf")) {
        return updateMgr.isValidUpdateFile(file);
      }
      else if (file.isDirectory()) {
        return true;
      }
      else {
        return false;
      }
    }

    @Override
    public String getDescription() {
      return "Evvemex Aktualisierungsdatei";
    }
  }
  
  /*
   * CheckUpdateFileOperation().
   */
  class CheckUpdateFileOperation extends Task_base {
    
    public CheckUpdateFileOperation() {
      // Beschreibung:
      this.setText("Überprüfe angegebene Datei");
    }

    /**
     * asyncExecution().
     * Fuegt die angegebene Datei dem Update-Manager hinzu.
     */
    protected void asyncExecution() throws Exception {
      this.fireProgressStarted(0, 0);
 
      // Adds the file held in the file field, which is the path the caret listener read through
      // getFile just before it started this operation.
      updateMgr.addUpdateFile(file);
      // Clears an earlier error once the manager has taken the file. If addUpdateFile throws, this
      // line and the progress end below are skipped.
      setErrorMessage(null);
      this.fireProgressEnded();
    }
    
    @Override
    protected void executionStopped(boolean successful) {
      // Ergebnis anzeigen:
      // Datei gueltig:
      if (isValidUpdateFile() && successful) {
        // The file is checked again and the run must have succeeded. If the file changed or the
        // run failed, Next stays disabled.
        canNext = true;
        setValidFileMessage();
      }
      // Fehler: ungueltige Datei:
      else {
        canNext = false;
      }
      
      canPrevious = true;
      
      getWizardContainer().updateButtons();

      // Re-enables the inputs that the caret listener disabled when it started the operation.
      fileButton.setEnabled(true);
      fileField.setEnabled(true);
    }
  }

  /**
   * on_message(Message_event_object event).
   */
  public void on_message(Message_event_object event) {
    Object event_object = event.getMessageObject();
    
    if (event_object instanceof InvalidUpdateException) {
      // Fehlercode auslesen:
      InvalidUpdateException invalidException = (InvalidUpdateException) event_object;
      // The error code decides the text. INVALID_UPDATE_FILE gives the general error,
      // INVALID_UPDATE_VERSION names the required version and the running version, and any other
      // code changes nothing.
      int                    errorCode        = invalidException.getErrorCode();
      
      if (errorCode == InvalidUpdateException.INVALID_UPDATE_FILE) {
        setInvalidFileError();
      }
      else if (errorCode == InvalidUpdateException.INVALID_UPDATE_VERSION) {
        setErrorMessage(
            "<html>"+
              "<p>" +
                "Die Aktualisierungsdatei setzt Version " + invalidException.getRequiredVersion() + " voraus. " +
                "Sie benutzen jedoch Version " + Application.app_advisor().getVersion().version_string()+"." +
              "</p>" +
            "</html>");
      }
    }
    else if (event_object instanceof Throwable) {
      // Any other Throwable is shown as an invalid file.
      setInvalidFileError();
    }
  }
  
  /**
   * This page offers no actions.
   */
  public ActionFace getFace(String id) { return null; }
}
