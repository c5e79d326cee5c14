/*
 * Installs stored updates. It scans the manager's update directory for iuf zip archives and reads
 * each archive's metainf.xml into an UpdateItem. Only items for which versionCmp against the
 * current version is positive are kept. These are sorted and executed one by one with a caption
 * per step, then the task reports "Fertig." and fires update finished.
 */
package net.evvemex.update;

import fad.util.Assert;
import fad.util.io.Files;
import fad.util.io.Streams;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Task, der heruntergeladene Updates ausführt
 */
public class ExecuteUpdateItem extends AbstractUpdateItem {


  // Konstruktor
  public ExecuteUpdateItem(Update_manager updateMgr) {
    super(updateMgr);
  }


  // Liefert alle gespeicherten UpdateItems
  private synchronized List<UpdateItem> getUpdates() {
    String dirName = getUpdateManager().getUpdateDirectory();
    Assert.debug(dirName);

    // iuf-Files suchen
    Collection<File> files = java.util.Arrays.asList(Files.listFiles(new File(dirName), new String[] {"*.iuf"}));
    List<UpdateItem> ret = new ArrayList<UpdateItem>();

    // file ist dann iuf-File
    for (File file: files) {
      Assert.debug("find update file: " + file.getAbsolutePath());
      // Rechecks the extension case-insensitively after the pattern listing.
      if (!Files.getExtension(file).equalsIgnoreCase("iuf"))
        continue;

      try {
        // zipfile offnen
        ZipFile zipFile = new ZipFile(file, ZipFile.OPEN_READ);
        try {

        // metainf.xml auslesen
        ZipEntry entry = zipFile.getEntry("metainf.xml");
        if (entry != null) {
          Assert.debug("metaInf.xml was found in updateItem");
          // entry auslesen
          InputStream input = zipFile.getInputStream(entry);
          String metaInf = Streams.toString(input);
          input.close();

          // Updateitem erstellen und speichern
          UpdateItem item = new UpdateItem(getUpdateManager(), metaInf, file);
          // A versionCmp result of zero or below drops the item, so the current version and older
          // ones are never reinstalled.
          if (getUpdateManager().versionCmp(item.getVersion(),
              getUpdateManager().getVersion()) > 0) {
            Assert.debug("version of update (%s) item is larger than current version (%s)", new Object[] {item.getVersion(), getUpdateManager().getVersion()});
            ret.add(item);
          }  // if
          else
            Assert.debug("version of update (%s) item is not larger than current version (%s)", new Object[] {item.getVersion(), getUpdateManager().getVersion()});
        }  // if

        }  // try
        finally {
          zipFile.close();
        }  // finally

      }  // try
      catch (Exception e) {
        Assert.debug(e);
      }  // catch
    }  // for

    // updateitems sortieren
    Collections.sort(ret);

    return ret;
  }  // getUpdates()


  protected void asyncExecution() throws Exception {
    List updates = getUpdates();
    final int updateCount = updates.size();

    Assert.debug("total update items " + updateCount);

    // The caption counts from one, so the second of three items shows "(2/3)"; an exception from
    // item.execute ends the loop before the finished events.
    for (int i = 0; i < updateCount; i++) {
      UpdateItem item = (UpdateItem) updates.get(i);
      setText("Installiere Programmversion " + item.getVersion() + " (" + (i + 1) + "/" + updateCount + ")");
      fireMessage("UPDATE_CAPTION");
      item.execute();
    }  // for

    setDescription("Fertig.");
    fireMessage("UPDATE_DESCRIPTION");
    fireProgressEnded();
    getUpdateManager().fireUpdateFinished();
  }


  /**
   * Progress starts before scheduling so listeners see the task running at once; the base class
   * registers it with the manager.
   */
  public void execute_in_background(boolean asynchronous, int priority) {
    fireProgressStarted(0, 0);
    super.execute_in_background(asynchronous, priority);
  }

}
