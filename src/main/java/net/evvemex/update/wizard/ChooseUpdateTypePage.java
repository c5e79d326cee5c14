/*
 * Asks the user how to update, from the internet or from a file, using two radio buttons in one
 * group with the internet option preselected. getNextPage turns the selected button's action
 * command into the next page id, CHECK_UPDATE_PAGE or CHOOSE_UPDATE_PAGE; isManual and isAutomatic
 * read the same selection. Each state change of either button calls stateChanged, which refreshes
 * the wizard buttons so that Next follows canNext. The buttons are added to the group only in
 * create_component. Before that, the group has no selection, so every query reports no choice and
 * getNextPage falls back to the superclass.
 */
package net.evvemex.update.wizard;

import fad.app.impl.Application;
import fad.swingXt.AbsoluteConstraints;
import fad.swingXt.AbsoluteLayout;
import fad.swingXt.Swing;
import fad.swingXt.Swing_panel;
import fad.swingXt.wizard.AbstractWizardPage;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Seite um den Typ der Aktualisierung auszuwählen.
 */
class ChooseUpdateTypePage extends AbstractWizardPage implements ChangeListener {
  
  // Optionsgruppe:
  private ButtonGroup    buttonGroup = new ButtonGroup();
  
  /**
   * Action commands of the two radio buttons. create_component gives the buttons the same text,
   * and the selection queries compare against these constants.
   */
  private static final String AUTOMATIC_UPDATE = "AUTOMATIC_UPDATE";
  private static final String MANUELL_UPDATE = "MANUELL_UPDATE";
  
  /**
   * ChooseUpdateTypePage.
   */
  public ChooseUpdateTypePage() {
    // The same id that ChooseUpdateFilePage returns as its previous page.
    super("CHOOSE_INSTALLATION_TYPE_PAGE");
    
    setTitle("Aktualisieren");
  }
  
  /**
   * getDescription().
   */
  @Override
  public String getDescription() {
    // Built anew on each call, so the application title is read every time the wizard asks for the
    // description.
    return "<html>" + 
             "<p>" + 
               "Hier haben Sie die Möglichkeit, den " + Application.app_advisor().application_title() + " auf die neuste Version zu aktualisieren." +  
             "</p>" + 
           "</html>";
  }

  /**
   * isManual().
   */
  public boolean isManual() {
    boolean        isManual;      
      
    ButtonModel model = buttonGroup.getSelection();
    
    // No selection counts as not manual. The model is checked for null before its action command
    // is read.
    if (model != null && model.getActionCommand().equals(MANUELL_UPDATE)) {
      isManual = true;
    }
    else {
      isManual = false;
    }
    
    return isManual;
  }
  
  /**
   * isAutomatic().
   */
  public boolean isAutomatic() {
    boolean        isAutomatic;      
      
    ButtonModel model = buttonGroup.getSelection();
    
    if (model != null && model.getActionCommand().equals(AUTOMATIC_UPDATE)) {
      isAutomatic = true;
    }
    else {
      isAutomatic = false;
    }
    
    return isAutomatic;
  }
  
  /**
   * canCancel().
   */
  @Override
  public boolean canCancel() {
    return true;
  }

  /**
   * canFinish().
   */
  @Override
  public boolean canFinish() {
    return false;
  }
  
  public boolean canPrevious() {
    // Back is never offered from this page.
    return false;
  }

  public boolean canNext() {
    // Next is allowed once either button is selected. Since the internet option is preselected,
    // this holds as soon as the component has been built.
    return (buttonGroup.getSelection() != null);
  } 
  
  /**
   * getNextPage().
   */
  @Override
  public String getNextPage() {
    ButtonModel model = buttonGroup.getSelection();
    String      next_id;

    // Es wurde noch kein Typ ausgewählt:
    if (model == null) {
      // Without a selection, the superclass decides the next page.
      next_id = super.getNextPage();
    }
    // Installation - Optionen:
    else {
      // Aktionsbefehl ermitteln:
      String hotkey = model.getActionCommand();
      
      // abhängig von der Option die nächstliegende ID bestimmen:
      if (hotkey == AUTOMATIC_UPDATE) {
        // The internet option leads to the online check page and the file option to the file
        // choice page. Any other command falls back to the superclass.
        next_id = "CHECK_UPDATE_PAGE";
      }
      else if (hotkey == MANUELL_UPDATE) {
        next_id = "CHOOSE_UPDATE_PAGE";
      }
      else {
        next_id = super.getNextPage();
      }
    }
    
    return next_id;
  }
  
  /**
   * create_component().
   */
  @Override
  protected JComponent create_component() {
    JPanel         panel;          // Hintergrundpanel
    JPanel         radioPanel;           // Panel, das die Optionen enthaelt
    JRadioButton   internetButton;    // Automatische Installation aus dem Internet
    JRadioButton   cdButton;         // Installation aus einer Datei
    GridBagConstraints     gridBagCons;    // Kontraints
    
    // Komponenten erzeugen:
    panel = new Swing_panel(new AbsoluteLayout());
    
    radioPanel     = new Swing_panel(new GridBagLayout());
    internetButton = new JRadioButton("Aus dem Internet installieren.");
    cdButton     = new JRadioButton("Aus einer Datei installieren.");
    
    // Attribute:
    internetButton.setFont(internetButton.getFont().deriveFont(Font.BOLD));
    cdButton.setFont(cdButton.getFont().deriveFont(Font.BOLD));
    
    // Aktionsbefehle:
    internetButton.setActionCommand("AUTOMATIC_UPDATE"); 
    cdButton.setActionCommand("MANUELL_UPDATE");       
    
    // ChangeListener hinzufuegen. Sie ueberpruefen, ob die Seite fertig ist.
    internetButton.addChangeListener(this);
    // The change listeners fire on every change of button state, so each switch of option
    // refreshes Next through stateChanged.
    cdButton.addChangeListener(this);
    
    // Buttons zur Optionsgruppe hinzufuegen:
    buttonGroup.add(internetButton);
    buttonGroup.add(cdButton);
    
    // Ersten Eintrag auswählen:
    internetButton.setSelected(true);
    
    // Layout und Komponenten hinzufügen:
    // ButtonPanel konfigurieren:
    
    // Automatisch falls Internetverbindung besteht, gucken ob updates verfügbar
    radioPanel.add(internetButton, Swing.makeGBC(0, 0, GridBagConstraints.WEST));
    
    // Hinweis zu automatischem Update:
    gridBagCons = Swing.makeGBC(0, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 0, 0));
    // Each description label sits in the row below its button and is indented 20 pixels on the
    // left.
    JLabel autoDescLabel = new JLabel(getAutomaticDescription());
    radioPanel.add(autoDescLabel, gridBagCons);
    
    // Datei-Button hinzufuegen
    radioPanel.add(cdButton, Swing.makeGBC(0, 2, GridBagConstraints.WEST));
    
    // Datei-Beschreibung
    gridBagCons = Swing.makeGBC(0, 3, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 0, 0));
    JLabel cdDescLabel = new JLabel(getManuellDescription());
    radioPanel.add(cdDescLabel, gridBagCons);
    
    // ButtonPanel zum Hinweispanel hinzufuegen:
    panel.add(radioPanel, new AbsoluteConstraints(44, 12));

    return panel;
  }
  
  private String getAutomaticDescription() {
    return "<html>" +
             "Sucht über eine Internetverbindung nach neuen Programmversionen, <br>" +
             "lädt sie herunter und installiert diese automatisch." +
           "</html>";
  }
  
  private String getManuellDescription() {
    return "<html>" +
             "Installiert eine neue Programmversion aus einer angegebenen Datei." + 
           "</html>";
  }
  
  // Fire state changed:
  public void stateChanged(ChangeEvent event) {
    // Makes the wizard read canNext again after any change of button state.
    getWizardContainer().updateButtons();
  }
}
