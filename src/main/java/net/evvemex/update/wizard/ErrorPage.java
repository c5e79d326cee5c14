/*
 * Shows an error handed over through setThrowable, which the other wizard pages call just before
 * switching to this page. onShowPage picks the text from that error: no internet connection, a
 * message containing WRONG CHECKSUM, or a general technical error. The last two cases also pass
 * the error to Assert.debug. setThrowable has to come before the page is shown, because every
 * check reads the stored error.
 */
package net.evvemex.update.wizard;

import fad.app.error.Error_support;
import fad.swingXt.Swing_panel;
import fad.swingXt.wizard.AbstractWizardPage;
import fad.util.Assert;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/*
 * WizardPage, die zur Fehlermeldung verwendet wird.
 */
class ErrorPage extends AbstractWizardPage {
  private Throwable error;
  
  private JLabel label = new JLabel();
  
  /**
   * ErrorPage.
   */
  public ErrorPage() {
    super("ERROR_PAGE");
  }
  
  /**
   * onShowPage().
   */
  @Override
  public void onShowPage() {
    super.onShowPage();
    
    // The connection case is tested first. Its text goes into both the description and the label.
    if (!Error_support.is_internet_connection_available(error)) {
      String text = "Ohne Internet-Verbindung können Softwareupdates nicht geladen werden.";
      setTitle("Keine Internet-Verbindung");
      setDescription(text);
      label.setText(text);
    }
    else {
      if (error.getMessage() != null && error.getMessage().contains("WRONG CHECKSUM")) {
        setTitle("Technischer Fehler");
        // For technical errors the text appears only in the label.
        setDescription(" ");
        label.setText("Prüfsumme der heruntergeladenen Dateien stimmt nicht überein.");
        Assert.debug(error);
      }
      else {
        String text = getTechnicalError();
        setTitle("Technischer Fehler");
        // Leere Beschreibung, der Fehler wird im Inhalt angezeigt:
        setDescription(" ");
        label.setText(text);
        Assert.debug(error);
      }
    }
  }
  
  /**
   * create_component().
   */
  @Override
  protected JComponent create_component() {
    JPanel panel;
    
    panel = new Swing_panel(new BorderLayout());
    
    panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    // The label holds the text chosen in onShowPage. Placed at NORTH, it stays at the top of the
    // page.
    panel.add(label, BorderLayout.NORTH);
    
    return panel;
  }
  
  /*
   * getConnectionError().
   */
  private String getConnectionError() {
    return "Es trat ein Verbindungsfehler auf."; 
  }
  
  private String getTechnicalError() {
    StringBuilder buf = new StringBuilder();
    
    buf.append("Es trat ein technischer Fehler auf.");
    
    return buf.toString(); 
  }
  
  public void setThrowable(Throwable error) {
    this.error = error;
  }
  
}
