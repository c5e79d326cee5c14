/*
 * Checks for updates in the background and, depending on the AutomaticUpdate preference, downloads
 * them or only reports them. asyncExecution reads the preference and asks a lazily created manager
 * whether updates exist. It then reports the outcome through captions and the
 * MSG_NEW_UPDATES_FOUND or MSG_NEW_UPDATES_DOWNLOADED messages, which BackgroundDownloadView
 * listens for. isDownloading is true only while download() runs.
 */
package net.evvemex.update;

import fad.app.impl.Application;
import fad.util.Assert;
import fad.xml.dom.Document;

import java.io.File;
import java.io.FileInputStream;

/**
 * Task, der nach Programmaktualisierungen sucht und
 * die Downloads im Hintergrund durchführt.
 */
public class BackgroundDownloadUpdateItem extends DownloadUpdateItem {

  private boolean isDownloading = false;
  private Update_manager updateManager;

  public static String MSG_NEW_UPDATES_DOWNLOADED = "msg_new_updates_downloaded";
  public static String MSG_NEW_UPDATES_FOUND = "msg_new_updates_found";

  // Konstruktor
  public BackgroundDownloadUpdateItem() {
    setText("Programm ist aktuell");
  }

  @Override
  public boolean needsInternet() {
    return true;
  }

  /**
   * Builds the manager on first use in DOWNLOAD_STATUS from the application's title and version,
   * because the no-arg constructor supplies none to the base class.
   */
  public Update_manager getUpdateManager() {
    if (updateManager == null)
      updateManager = new Update_manager("ima", Application.app_advisor().application_title(), Application.app_advisor().getVersion().version_string(), Update_manager.DOWNLOAD_STATUS);

    return updateManager;
  }

  @Override
  // Priorität verringern
  protected int getExecutionPriority() {
    return 1;
  }


  protected String getText(String version, int currentDownload, long totalDownloads) {
    return "Lade Version " + version;
  }


  /**
   * Returns an empty string when preferences.xml is absent or cannot be parsed; asyncExecution
   * treats that the same as "automatic".
   */
  private String getPreferences() {
    File localAppData = Application.app_advisor().getUserData().getLocalAppData();
    File file = new File(localAppData, "preferences.xml");
    
    if (!file.exists())
      return "";

    try (FileInputStream in = new FileInputStream(file)) {
      Document doc = new Document(in);
      return doc.queryValue("/*/AutomaticUpdate");
    }
    catch (Exception e) {
      Assert.debug(e);
      return "";
    }
  }

  private void setDownloading(boolean flag) {
    isDownloading = flag;
  }


  public boolean isDownloading() {
    return isDownloading;
  }


  /**
   * Clearing downloads makes getDownloadManager build a fresh download manager for this run; with
   * mode "disabled" the method returns before any progress event fires.
   */
  protected void asyncExecution() throws Exception {
    canceled = false;
    downloads = null;
    
    String mode = getPreferences();
    if ("disabled".equalsIgnoreCase(mode))
      return;

    // event abfeuern
    fireProgressStarted(-1, -1);

    setText("Updates suchen");
    fireMessage("UPDATE_CAPTION");
    
    try {
      boolean hasUpdates = getUpdateManager().checkForUpdates();

      if (!hasUpdates) {
        setText("Programm ist aktuell");
        fireMessage("UPDATE_CAPTION");
        fireProgressEnded(-1, -1);
        return;
      }  // if

      // es sind updates vorhanden. Je nach Einstellung laden oder nur Info anzeigen
      if ("automatic".equalsIgnoreCase(mode) || "".equalsIgnoreCase(mode)) {
        setDescription("Updates laden");
        fireMessage("UPDATE_DESCRIPTION");

        // Resetting in finally keeps isDownloading false even when download() throws.
        setDownloading(true);
        try {
          download();
        }
        finally {
          setDownloading(false);
        }

        if (isCanceled())
          return;


        setDescription("Updates geladen");
        fireMessage("UPDATE_DESCRIPTION");
      }
      else if ("info".equalsIgnoreCase(mode)) {
        fireMessage(MSG_NEW_UPDATES_FOUND);
        fireProgressEnded(-1, -1);
        return;
      }


      // updates bereit zur Installation
      setText("");
      fireMessage("UPDATE_CAPTION");
      fireMessage(MSG_NEW_UPDATES_DOWNLOADED);
      fireProgressEnded();
      
    }
    catch (Exception e) {
      setText("Programm ist aktuell");
      fireMessage("UPDATE_CAPTION");
      fireProgressEnded(-1, -1);
    }

  }

}
