/*
 * Deletes update directories under the user's local app data folder "update/ima" whose names
 * compare at or below the running version. The list is fixed in the constructor, so
 * oldUpdatesAvailable can be checked before the task is executed.
 */
package net.evvemex.ima.gui.action;

import fad.app.impl.Application;
import fad.app.impl.Application_version;
import fad.swingXt.task.Task_base;
import fad.util.Assert;
import fad.util.io.Files;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UpdateRemoveTask extends Task_base
{
  private final List<File> res;


  public UpdateRemoveTask()
  {
    setText("Veraltete Aktualisierungen werden gelöscht.");

    File localAppData = Application.app_advisor().getUserData().getLocalAppData();
    File updateDir = new File(Files.concat(localAppData.getAbsolutePath(), "update/ima"));
    List<File> dirs = new ArrayList<File>();
    res = new ArrayList<File>();
    Files.listFiles(updateDir, dirs, fusion.lang.Files.DirectoryPredicate.instance(), false);
    String current_version = Application.app_advisor().getVersion().plain_version();

    for(File dir : dirs) {
      String name = dir.getName();
      int ver_cmp = Application_version.versionCmp(name, current_version);

      // A result of zero or less from Application_version.versionCmp marks the directory for
      // deletion, including one named exactly as the current version.
      if(ver_cmp <= 0) {
        res.add(dir);
      }
    }

  }

  public boolean oldUpdatesAvailable() {
    return res.size() > 0;
  }

  @Override
  protected void asyncExecution() throws Throwable
  {
    fireProgressStarted(0, res.size());

    for(File dir : res) {
      setDescription("Lösche Version " + dir.getName());
      // A failed deletion is only passed to Assert.debug. The finally block still advances
      // progress, so the count always reaches res.size().
      try {
        Files.delete_directory(dir);
      }
      catch(Throwable e) {
        Assert.debug(e);
      }
      finally {
        fireProgressIncremented();
      }
    }

    fireProgressEnded();
  }

  @Override
  protected void executionStopped(boolean succeeded)
  {
  }

}
