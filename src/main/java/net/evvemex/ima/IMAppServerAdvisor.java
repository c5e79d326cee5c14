/*
 * Prepares local storage before the application server starts. on_startup sets the configuration
 * path and moves legacy *.dbx files and the time-machine repository into the user's data
 * locations. It then points the time machine at the database directory, configures the database
 * and starts it. getDBLocation computes the directory once and caches it in dbLocation; a system
 * property, debug mode and the user's DBDirectory setting decide the result. configureDatabase
 * must run before startDatabase, because it chooses a version-numbered library folder and adds
 * that folder's jars to the class path.
 */
package net.evvemex.ima;

import fad.app.impl.Application;
import fad.app.impl.ApplicationServerAdvisor;
import fad.app.impl.Application_launcher;
import fad.app.impl.Configuration;
import fad.timemachine.INTimeMachine;
import fad.util.Assert;
import fad.util.ClassPathModifier;
import fad.util.io.Files;
import fad.xml.db.IDADatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings("restriction")
public class IMAppServerAdvisor extends ApplicationServerAdvisor
{
  // ====================================================
  // Instance variables
  // ----------------------------------------------------
  private File    dbLocation;
  private boolean addUpgrader3 = false;

  // ====================================================

  private IMA_app_user_data userData;
  private boolean           usingTimeMachine;

  @Override
  protected void on_startup(Application_launcher launcher)
  {
    try
    {
	  // Pfad festlegen, an dem die Konfigurationsdateien gespeichert sind.
	  Configuration.setConfigurationPath(getApplication().getProperty("ida.working-directory"));

      // Wenn standard in DBDirectory gesetzt ist,
      // dann muss das data-Verzeichnis benutzt werden, welches sich
      // im Anwendungsdatenverzeichnis befindet.
      String sDBDir = getUserData().getValue("/*/DBDirectory");
      // Migration happens only outside debug mode, when DBDirectory is "standard" or empty and the
      // target data folder under local app data does not exist yet.
      if ((sDBDir.equals("standard") || sDBDir.length() == 0) && !Application.isDebugMode())
      {
        String strDBDir = Files.concat(getUserData().getLocalAppData().getAbsolutePath(), "data");
        if (!new File(strDBDir).exists())
        {
          File dataFold = new File("data");
          if (dataFold.exists())
          {
            String filter[] = { "*.dbx" };
            File files[] = Files.listFiles(dataFold, filter);
            // Each *.dbx file is copied and then removed from ./data. A failure on one file is
            // only logged, so the remaining files are still moved.
            new File(strDBDir).mkdirs();
            for (File file : files)
            {
              try
              {
                Files.copyFileToDirectory(file, new File(strDBDir), true);
                file.delete();
              }
              catch (Exception e)
              {
                Assert.debug(e);
              }
            }
            try
            {
              // File.delete removes the folder only when it is empty, so it stays in place if
              // anything besides the moved .dbx files was left in it.
              dataFold.delete();
            }
            catch (Exception e)
            {
              Assert.debug(e);
            }
          }
        }
      }

      // Time Machine Repository in das Verzeichnis Benutzerdaten verschieben
      File fTmfold = new File(getUserData().getLocalAppData(), "timemachine");
      // A timemachine folder in local app data is moved under the database directory; if the move
      // fails it is logged and startup continues.
      if (fTmfold.exists() && fTmfold.isDirectory())
      {
        try
        {
          Files.copyDirectory(fTmfold, new File(getDBLocation(), "timemachine"), true);
          Files.delete_directory(fTmfold);
        }
        catch (Exception e)
        {
          Assert.debug(e);
        }
      }
      // ****************************************************************
      // Instantiate the time machine
      INTimeMachine.setRepositoryPath(getDBLocation().getAbsolutePath());
      // ****************************************************************

      configureDatabase();
      // Runs after configureDatabase so that the versioned database jars are already on the class
      // path.
      startDatabase();
    }
    catch (Exception e)
    {
      Assert.debug(e);
      // Any failure during startup is logged and then rethrown unchecked, which aborts the launch.
      throw new RuntimeException(e);
    }
  }

  public void setUsingTimeMachineEnabled(boolean aUsingTimeMachine)
  {
    usingTimeMachine = aUsingTimeMachine;
  }

  private void startDatabase()
    throws Exception
  {
    // An initialize failure is only logged here; a read-only database is then taken as a sign that
    // another instance is running, and the application is closed.
    final IDADatabase db = IDADatabase.instance(getDBLocation());
    try
    {
      db.initialize();
    }
    catch (Exception e)
    {
      Assert.debug(e);
    }
    if (db.isReadOnly())
    {
      Assert.debug("Application is already started.");
      Application.getInstance().close();
    }

    try
    {
      // The database is shut down and initialized again before defaults are applied; a failure
      // here is rethrown to on_startup.
      IDADatabase.instance().shutdown();
      IDADatabase.instance().initialize();
      initializeDBDefaults();
    }
    catch (Exception e)
    {
      Assert.debug(e);
      throw e;
    }
  }

  @SuppressWarnings("unused")
  public void initializeDBDefaults()
    throws Exception
  {
    final File fixtures = new File("config/fixtures.xml");
    // Returns immediately when config/fixtures.xml does not exist.
    if (!fixtures.exists()) return;

    final Object document = null;
  }

  private void configureDatabase()
  {
    // Fehlt elements.dbx, wird eine Reparatur der Datenbank angefordert.
    if (!(new File(getDBLocation(), "elements.dbx")).exists())
    {
      System.setProperty("evvemex.db.repair", "true");
    }
    try
    {
      // Records the chosen database path in a "dbloc" file under local app data; write failures
      // are only printed.
      Files.writeFile(new File(getUserData().getLocalAppData(), "dbloc"), getDBLocation().getAbsolutePath());
    }
    catch (FileNotFoundException e2)
    {
      e2.printStackTrace();
    }
    catch (IOException e2)
    {
      e2.printStackTrace();
    }
    File dataFold = new File(getDBLocation(), "data");
    if (dataFold.exists())
    {
      try
      {
        Files.delete_directory(dataFold);
      }
      catch (Exception e)
      {
        Assert.debug(e);
      }
    }
    File dbLoc = getDBLocation();

    // Löscht die Datenbankdateien, wenn im Datenbankverzeichnis eine Datei "delete" liegt
    File deleteFile = new File(dbLoc, "delete");
    if (deleteFile.exists())
    {
      // A "delete" marker file in the database directory wipes its .xml, .dbx, .log and .lck
      // files; the marker is removed too, so the wipe happens only once.
      File[] files = Files.listFiles(dbLoc, true, new String[] { "*.xml", "*.dbx", "*.log", "*.lck", "delete" });
      for (File file : files)
      {
        file.delete();
      }
    }

    if ("true".equalsIgnoreCase(System.getProperty("evvemex.deletedb")))
    {
      // This wipe also removes the version file, so the detection below treats the directory as
      // having no version.
      File[] files = Files.listFiles(dbLoc, true, new String[] { "*.xml", "*.dbx", "*.log", "*.lck", "version" });
      for (File file : files)
      {
        file.delete();
      }
    }
    // Version selection: a version file gives its trimmed integer, and a parse failure keeps 20.
    // No version file but an existing dom.dbx gives 1. Neither gives 20 and clears addUpgrader3.
    int version = 20;
    File fVersion = new File(dbLoc, "version");
    addUpgrader3 = true;
    if (!fVersion.exists() && new File(dbLoc, "dom.dbx").exists())
    {
      version = 1;
    }
    else if (fVersion.exists())
    {
      try
      {
        String sVersion = Files.readFile(fVersion);
        version = Integer.valueOf(sVersion.trim());
      }
      catch (Exception e)
      {
        Assert.debug(e);
      }
    }
    else
    {
      addUpgrader3 = false;
    }
    File exist = new File("lib/exist");
    if (Application.isDebugMode())
    {
      exist = new File("../libraries/exist");
    }
    File lib = new File(exist, String.valueOf(version));
    // Falls back to the highest existing library folder at or below the chosen version; for
    // example, version 20 with only folders 1 and 15 present selects 15. If none exists, the loop
    // stops at 0.
    while (!lib.exists() && version > 0)
    {
      version--;
      lib = new File(exist, String.valueOf(version));
    }
    File[] libs = Files.listFiles(lib, new String[] { "*.jar" });
    for (File file : libs)
    {
      try
      {
        // Each jar is added to the class path separately, so one failing jar does not stop the
        // rest.
        ClassPathModifier.addURL(file);
      }
      catch (Exception e)
      {
        Assert.debug(e);
      }
    }
  }

  @Override
  public IMA_app_user_data getUserData()
  {
    if (userData == null)
    {
      userData = new IMA_app_user_data(this);
    }
    return userData;
  }

  private File getDBLocation()
  {
    if (dbLocation == null)
    {
      // The evvemex.db_location property wins only when that directory exists; otherwise the
      // normal rules below decide.
      String strDbLocation = System.getProperty("evvemex.db_location");
      if (strDbLocation != null && strDbLocation.length() > 0)
      {
        dbLocation = new File(strDbLocation);
        if (dbLocation.exists()) return dbLocation;
      }
      dbLocation = new File(getUserData().getLocalAppData(), "data");
      // The default is data under local app data, or ./data relative to the working directory in
      // debug mode.
      if (Application.isDebugMode()) dbLocation = new File("data");

      //
      // Bestimmung des zu verwendenden Datenbankverzeichnisses
      // 
      if ("current".equalsIgnoreCase(getUserData().getValue("/*/DBDirectory")))
      {
        dbLocation = new File("data");
      }
      else if ("custom".equalsIgnoreCase(getUserData().getValue("/*/DBDirectory")))
      {
        String dbDirectoryPath = getUserData().getValue("/*/DBDirectoryPath");
        if (dbDirectoryPath.length() > 0)
        {
          dbLocation = new File(dbDirectoryPath, "data");
        }
      }
    }
    return dbLocation;
  }
}
