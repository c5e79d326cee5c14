/*
 * Downloads the manager's update items through an IDownloadManager and turns its download events
 * into task progress. getDownloadManager builds that manager once per run and keeps the items
 * array, so events can look up a version by index. download() seeds the progress bar and starts
 * the transfer; downloaded() throttles progress updates and passes cancellation on. asyncExecution
 * downloads unless the update is manual, reports completion, and posts a notification when running
 * in the background.
 */
package net.evvemex.update;

import appKit.download.Download;
import appKit.download.Download_Exception;
import appKit.download.IDownloadEvent;
import appKit.download.IDownloadListener;
import appKit.download.IDownloadManager;

import fad.swingXt.calendar.DateUtil;
import fad.util.io.Files;

import java.io.IOException;

import net.evvemex.ima.util.Notification_Service;

/**
 * Task, der Updates herunterlädt.
 *
 */
public class DownloadUpdateItem extends AbstractUpdateItem implements IDownloadListener, UpdateListener {

  /**
   * Same order as the downloads passed to the download manager; event.getCurrent() indexes into
   * it.
   */
  private UpdateItem[] items;

  long lastElapsedTime = -1;
  /**
   * Minimum milliseconds between two progress increments in downloaded().
   */
  final long refresh_duration = 33;		// mind. 33ms 
  long last_download_time = 0;
  /**
   * One-based number of the download whose caption is shown; reset to 0 whenever a new download
   * manager is built.
   */
  int currentDownload = 0;

  final int PROGRESS_STEPS = 100;

  /**
   * Null until getDownloadManager runs; setting it to null forces a rebuild on the next call.
   */
  protected IDownloadManager downloads;

  /**
   * Konstruktor
   */
  public DownloadUpdateItem() {
  }

  /**
   * Konstruktor
   *
   * @param updateMgr Update_manager
   */
  public DownloadUpdateItem(Update_manager updateMgr) {
    super(updateMgr);
  }


  /**
   *  Konstruktor
   *
   * @param updateMgr Update_manager
   * @param text String
   */
  public DownloadUpdateItem(Update_manager updateMgr, String text) {
    super(updateMgr, text);
  }

  /**
   * Reuses an existing manager; only when none exists does it re-read the update items and reset
   * the caption counter.
   */
  protected IDownloadManager getDownloadManager() throws IOException {
    if (downloads == null) {
      currentDownload = 0;

      items = getUpdateManager().getUpdateItems();
      Download[] appKitDownloads = new Download[items.length];

      for (int i = 0; i < items.length; i++)
        appKitDownloads[i] = items[i].getDownload();

      downloads = new IDownloadManager(appKitDownloads);

      // eventlistener zum download-manager registrieren
      downloads.addIDownloadListener(this);
    }  // if

    return downloads;
  }

  /**
   * Download ausführen
   *
   * @throws Download_Exception
   * @throws IOException
   */
  protected void download() throws IOException, Download_Exception {
    // downloadmanager erzeugen
    IDownloadManager dm = getDownloadManager();

    fireProgressStarted(0, 100);
    int val = 0;

    // Fortschrittsbalken Wert festlegen
    if (dm.received_bytes() > 0) {
      // When bytes were already received, the bar starts at that share of the manager's total size
      // instead of at zero.
      val = (int) (dm.received_bytes() / getUpdateManager().getTotalSizeInBytes() * 100);
    }

    fireProgressIncremented(val);

    // eventlistener zum download-manager registrieren
    downloads.addIDownloadListener(dm);

    // update ausführen
    downloads.download();

    // Wenn das Update nicht komplett ist, sind wir fertig
    if (!downloads.isComplete()) {
      return;
    }  // if

    // listener entfernen
    downloads.removeIDownloadListener(this);
  }


  /**
   * An incomplete download returns before the "Fertig" caption and fireUpdateFinished; manual
   * updates skip downloading and show indeterminate progress instead.
   */
  protected void asyncExecution() throws Exception {
    // keine manuellen updates: herunterladen
    if (!getUpdateManager().isManualUpdate()) {
      // download ausführen
      download();

      if (!downloads.isComplete())
        return;

    }  // if
    else {
      fireProgressStarted(-1, -1);
    }

    if (isCanceled())
      return;

    setDescription("Fertig");
    fireMessage("UPDATE_DESCRIPTION");
    fireProgressEnded();
    getUpdateManager().fireUpdateFinished();

    // Posts a notification only for background runs that actually used a download manager; one
    // download selects the singular wording, more select the plural.
    if (getUpdateManager().is_in_background() && downloads != null) {
      int updates_count = downloads.getDownloads().size();

      // Benachrichtigungsdienst erstellen
      Notification_Service service = new Notification_Service();
      service.set_title("Download abgeschlossen");
      service.set_message(String.format("Neue %s installiert werden", updates_count == 1 ? "Programmversion kann" : "Programmversionen können"));
      // Uses the same command, cmd_updater, and parameter, download_finished, that UpdateAction
      // reads, so that action opens the dialog in DOWNLOADED_STATUS.
      service.set_ima_url("cmd_updater", "download_finished", "true");
      service.execute();
    }  // if

  } // asyncExecution()

  // Fortschrittstext liefern
  protected String getText(String version, int currentDownload, long totalDownloads) {
    return "Lade Programmversion " + version + " herunter (" + currentDownload + "/" + totalDownloads + ")";
  }

  private int total_received = 0;

  private int lastValue;

  public void downloaded(IDownloadEvent event) {
    long received = event.getBytesReceived();
    long total = event.getTotalBytes();
    long bytesPerSecond = event.getBytesInSeconds();
    event.getElapsedTimeInSeconds();
    long remainingSeconds = event.getRemainedTimeInSeconds();

    // getCurrent() is zero-based, so the first download is shown as 1.
    int currentDownload = event.getCurrent() + 1;
    long totalDownloads = event.getTotal();


    String version = items[event.getCurrent()].getVersion();

    // Fortschrittszähler starten, wenn mit Download begonnen wird
    if (lastValue == 0) {
      fireProgressStarted(0, (int) total);
    }

    // If the bar has fallen behind the accumulated count, it is set back to total_received.
    if (getProgress() < total_received) {
      fireProgressSet(0, (int) total, total_received);
    }

    // Fortschrittstext festlegen, wenn ein weiterer Download beginnt
    if (currentDownload > this.currentDownload) {
      setText(getText(version, currentDownload, totalDownloads));
      this.currentDownload = currentDownload;
    }

    // Fortschrittswert festlegen
    try {
      // Fortschrittstexte anzeigen
      if (received != 0) {
        StringBuffer text = new StringBuffer();
        // Integer percentage of accumulated bytes: 250 received of 1000 gives 100*250/1000 = 25%.
        text.append(String.format("%d%%\t", 100 * total_received / total));
        text.append(Files.getReadableBytes(event.getTotalBytesReceived()));
        text.append(" von ");
        text.append(Files.getReadableBytes(total));
        text.append(" bei ");
        text.append(Files.getReadableBytes(bytesPerSecond));
        text.append("/sek.; ");
        text.append(DateUtil.secondsToDisplayValue(remainingSeconds));
        text.append(" verbleibend");
        // Fortschrittstexte anzeigen
        System.out.println(text);
      }
      // Cancellation is passed on to the download manager at the next progress event after
      // canceled() is called.
      if (isCanceled()) {
        downloads.setDownloadsCanceled(true);
      }

      long now = System.currentTimeMillis();
      // At most one increment per 33 ms. The increment is the growth since the last update, or the
      // whole received count when it dropped, as when a new file starts. Example: lastValue 4000
      // and received 6500 give 2500; received 300 next gives 300.
      if (last_download_time + refresh_duration < now) {
        int increment = (int) (received > lastValue ? (received - lastValue) : received);
        last_download_time = now;
        lastValue = (int) received;
        total_received += increment;
        fireProgressIncremented(increment);
      }
    }
    catch (java.lang.StackOverflowError stack) {
      stack.printStackTrace();
    }
  }
}
