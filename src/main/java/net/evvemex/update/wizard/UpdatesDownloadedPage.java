/*
 * Wizard page registered as UPDATES_DOWNLOADED_PAGE, the page UpdateWizard starts on in
 * NEW_UPDATES status. It tells the user that downloaded updates can be installed now with Next, or
 * later.
 */
package net.evvemex.update.wizard;

import fad.swingXt.Swing;
import fad.swingXt.Swing_panel;
import fad.swingXt.wizard.AbstractWizardPage;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Hinweis, dass heruntergeladene Aktualisierungen zur Installation bereitstehen
 *
 */
public class UpdatesDownloadedPage extends AbstractWizardPage {

  public UpdatesDownloadedPage() {
          super("UPDATES_DOWNLOADED_PAGE");
          
          setTitle("Neue Aktualisierungen stehen zur Installation bereit");
          setMessage("Klicken Sie auf Weiter, wenn die Aktualisierungen jetzt installiert werden sollen.");        
  }

  protected JComponent create_component() {
    // The html wrapper makes JLabel render the text as HTML, which lets the long sentence wrap.
    String message1="<html>Klicken Sie auf Weiter, wenn die Aktualisierungen jetzt " 
                   +"installiert werden sollen. Sie k\u00f6nnen die Aktualisierung \u00fcber das Online-Center auch zu einem sp\u00e4teren Zeitpunkt ausf\u00fchren.</html>";

    JPanel contentPanel=new Swing_panel(new BorderLayout());        
    Swing.attachDialogBorder(contentPanel);
    
    // Placed in NORTH, so the label sits at the top at its preferred height.
    contentPanel.add(new JLabel(message1),BorderLayout.NORTH);
    
    return contentPanel;
  }
}
