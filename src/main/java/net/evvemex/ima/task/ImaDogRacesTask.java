/*
 * Keeps a local dograces.xml in the user's local app data in step with a server. The server sends
 * either one complete file or a chain of diff files. asyncExecution reads time and hash from the
 * file's opening Result tag and sends them in a HundeRequest. It then downloads each listed file
 * into a temp directory, copies or patches it onto the local file, and verifies the result with
 * check. A failed patch or a failed check reruns asyncExecution with complete set, and a failure
 * while already complete throws. Sync state lives in the "syncDogRaces" memento child.
 */
package net.evvemex.ima.task;

import appKit.download.Download;
import appKit.download.Download_Exception;

import fad.app.impl.Application;
import fad.messaging.IMA_message;
import fad.messaging.IMA_msg_handler;
import fad.messaging.MessagingFactory;
import fad.messaging.config.InvedawebMessagingConfiguration;
import fad.swingXt.Memento;
import fad.swingXt.calendar.DateUtil;
import fad.swingXt.task.Task_base;
import fad.timemachine.DeltaDiff;
import fad.util.StringUtil;
import fad.util.io.Files;
import fad.xml.dom.Element;
import fad.xml.dom.Node;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImaDogRacesTask 
    extends Task_base
{
  /**
   * When true, a whole file is requested and copied instead of diffs. It is set by the
   * constructor, a local hash mismatch, the server reply or a retry.
   */
  private boolean complete = false;
  
  /**
   * Static, so shared by all instances; true from the start of asyncExecution until
   * executionStopped.
   */
  private static boolean execute = false;
  
  private static String ID = "__get_dog_races_task__";
  
  /**
   * Milliseconds added to now to get nextSync: 24*60*60*1000 = 86400000.
   */
  private static long period = 24*60*60*1000; //Ein Tag 
  
  /**
   * Created on first use by download or update and reused for every file of this instance.
   */
  private File tmpDir = null;
  private File dogRacesFile = null;
  
  public ImaDogRacesTask()
  {
    super(ID);
    setText("Hunderassenliste");
    
    dogRacesFile = new File(
        Application.app_advisor().getUserData().getLocalAppData(),"dograces.xml");
  }
  
  /**
   * Passing true asks for a full file even when a local file with a matching hash exists.
   */
  public ImaDogRacesTask(boolean complete)
  {
    this();
    this.complete = complete;
  }
  
  @Override
  public boolean isTalkable()
  {
    return false;
  }
  
  public static boolean isExecuted()
  {
    return execute;
  }

  /**
   * @return true, wenn der Task Internet benötigt.
   */
  public boolean needsInternet()
  {
    return true;
  }
  
  protected int getExecutionPriority()
  {
    return 5;
  }

  @Override
  protected void asyncExecution()
      throws Throwable
  {
    // The stored error flag is cleared up front and set again by executionStopped on failure;
    // progress runs over six steps.
    execute = true;
    setSyncStarted();
    setSyncSuccess();
    start_progress(1, 6);
    IMA_msg_handler h = (IMA_msg_handler)Application.getInstance().getBean("dogRacesMessageHandler");
    InvedawebMessagingConfiguration hc = (InvedawebMessagingConfiguration)h.getConfiguration();
    IMA_message m = MessagingFactory.createMessage("", "", "HundeRequest");
    m.setUsername(hc.getUser());
    Element data = new Element("data");
    m.appendBodyElement(data);
    String version = Application.app_advisor().getVersion().version_string();
    data.setAttributeValue("imaVersion", version);
    String fileTime = null;
    String fileHash = null;
    // Without a local file, neither fileTime nor fileHash is sent.
    if (dogRacesFile.exists())
    {
      String content = Files.readFile(dogRacesFile);
      // Matches the first opening Result tag that has attributes and is not self-closing, such as
      // <Result time="100" hash="x">. Time and hash are read from that tag only.
      Pattern p1 = Pattern.compile("<Result[^>/]+>");
      Matcher m1 = p1.matcher(content);
      if (m1.find())
      {
        String str = m1.group();
        Pattern p2 = Pattern.compile("time=\"(.*?)\"");
        Matcher m2 = p2.matcher(str);
        if (m2.find())
        {
          fileTime = m2.group(1);
          data.setAttributeValue("fileTime", fileTime);
        }
        
        p2 = Pattern.compile("hash=\"(.*?)\"");
        m2 = p2.matcher(str);
        if (m2.find())
        {
          fileHash = m2.group(1);
          data.setAttributeValue("fileHash", fileHash);
          
          // The stored hash is compared with StringUtil.md5Decode of the content after the tag is
          // reduced to a bare <Result>, so the attributes holding the hash are not part of what is
          // hashed. A mismatch switches to a complete request.
          if (!fileHash.equals(StringUtil.md5Decode(content.replaceFirst("<Result[^>/]+>", "<Result>").getBytes())))
            complete = true;
        }
      }
    }
    
    if (complete)
      data.setAttributeValue("complete", "true");
    
    if (!complete && fileTime != null)
    {
      setDescription("Suche nach Hunderassenlisten-Updates für IMA-Version "+version);
      // fileTime is read as Unix seconds; Long.valueOf throws if it is not numeric.
      setDescription("Hunderassenlisten-Version: "+ formatUnixTimeStamp(Long.valueOf(fileTime)));
    }
    else
      setDescription("Suche nach Hunderassenliste für IMA-Version "+version);
      
    // The reply replaces the request in m.
    m = h.message(m);
    
    increment_progress();
    
    if( isCanceled() ) {
      return;
    }
    
    Element rootElement = m.queryElement("/message/body/hunde");
    
    // An error child in the reply ends the run with its text in the exception.
    Element error = rootElement.queryElement("./error");
    if (error != null)
      throw new RuntimeException("Hunderassenlisten-Update fehlgeschlagen: "+error.getValue());
    
    // A complete node in the reply takes precedence over diff nodes. complete is reset to false
    // only when diffs are used, so the flag follows what the server sent, not what was asked.
    List list = rootElement.query("./complete");
    if (list == null || list.size() <= 0)
    {
      complete = false;
      list = rootElement.query("./diff");
    }
    else
      complete = true;
    
    // Even with nothing to fetch, check still runs and can itself start a complete rerun.
    if (list != null && list.size() > 0)
    {
      increment_progress();
        
      if( isCanceled() ) {
        return;
      }
      
      setDescription("Hunderassenliste herunterladen");
      // Every file is downloaded before any is applied, so a failed download leaves dograces.xml
      // untouched.
      for (int i = 0; i < list.size(); i++)
        download((Node)list.get(i));
        
      increment_progress();
        
      if( isCanceled() ) {
        return;
      }
      
      setDescription("Hunderassenliste aktualisieren");
      
      // If applying fails in diff mode, the whole run is repeated with complete set. When that
      // recursive run returns, this run continues into check with complete now true.
      try
      {
        for (int i = 0; i < list.size(); i++)
          update((Node)list.get(i));
      }
      catch (Exception e)
      {
        if (complete) //Komplettupdate fehlgeschlagen!?
          throw new RuntimeException("Hunderassenlisten-Update fehlgeschlagen");
        
        complete = true;
        asyncExecution();
      }
        
      increment_progress();
      
      setDescription("Hunderassenliste prüfen");
      
      check();
      
      increment_progress();
    }
    else
    {
      setDescription("keine neue Hunderassenliste gefunden");
      
      increment_progress();
    
      setDescription("Hunderassenliste prüfen");
      
      check();
      
      increment_progress();
      
    }
    
    setDescription("fertig");
    
    end_progress();
  }

  /**
   * Takes Unix seconds; for example, 86400 becomes a Date one day after the epoch, shown as
   * dd.MM.yyyy HH:mm:ss.
   */
  protected String formatUnixTimeStamp(long time)
  {
    return DateUtil.formatZeit("dd.MM.yyyy HH:mm:ss", new Date(time*1000));
  }
  
  /**
   * Returns only when the file exists and its hash attribute matches the recomputed hash.
   * Otherwise it deletes any existing file and reruns asyncExecution once with complete set, or
   * throws if complete was already set.
   */
  private void check()
      throws Throwable
  {
    if (dogRacesFile.exists())
    {
      String content = Files.readFile(dogRacesFile);
      if (content != null)
      {
        Pattern p1 = Pattern.compile("<Result[^>/]+>");
        Matcher m1 = p1.matcher(content);
        if (m1.find())
        {
          String str = m1.group();
          Pattern p2 = Pattern.compile("hash=\"(.*?)\"");
          Matcher m2 = p2.matcher(str);
          if (m2.find() && m2.group(1).equals(StringUtil.md5Decode(content.replaceFirst("<Result[^>/]+>", "<Result>").getBytes())))
            return;
        }
      }
      
      dogRacesFile.delete();
    }
    if (!complete)
    {
      complete = true;
      asyncExecution();
      return;
    }
    throw new RuntimeException("Hunderassenlistendatei Integritätsprüfung fehlgeschlagen");
  }
  
  /**
   * In complete mode the downloaded file overwrites dograces.xml. Otherwise each diff is patched
   * onto the current file in reply order, so every diff builds on the result of the one before.
   */
  private void update(Node node)
      throws FileNotFoundException, IOException
  {
    if (node == null)
      return;
    
    if (tmpDir == null)
       tmpDir = Files.createTempDir("dograces");
    
    if (complete)
    {
      String fileName = node.queryValue("./file");
      
      Files.copyFile(fileInDir(tmpDir, fileName), dogRacesFile);
    }
    else
    {
      String fileName = node.queryValue("./file");
      File diffFile = fileInDir(tmpDir, fileName);
      // The patch target is named from StringUtil.md5Decode of the diff's file name and is removed
      // first so no leftover output is reused.
      File dstFile = new File(tmpDir, StringUtil.md5Decode(fileName.getBytes()));
      dstFile.delete();
      dstFile.deleteOnExit();
      DeltaDiff.patch(diffFile, dogRacesFile, dstFile);
      
      Files.copyFile(dstFile, dogRacesFile);
    }
  }
  
  /**
   * Fetches path + "/" + file into the temp directory and hands the expected size and hash to
   * Download.
   */
  private void download (Node node)
      throws FileNotFoundException, IOException, Download_Exception
  {
    if (node == null)
      return;
    
    if (tmpDir == null)
       tmpDir = Files.createTempDir("dograces");
    
    String path = node.queryValue("./path");
    String fileName = node.queryValue("./file");
    // Long.valueOf throws NumberFormatException when size is missing or not numeric.
    long size = Long.valueOf(node.queryValue("./size"));
    String fileHash = node.queryValue("./hash");
    URL url = new URL(path+"/"+fileName);
    File localFile = fileInDir(tmpDir, fileName);
    localFile.delete();
    localFile.deleteOnExit();
    // The time sits in the file name: for a complete file it is the part before the first dot, so
    // 100.xml gives 100. For a diff it is the second dot-separated part, so a.100.b gives 100.
    if (complete)
      setDescription("Komplett "+formatUnixTimeStamp(Long.valueOf(fileName.split("\\.",2)[0])) +" ("+ Files.getReadableBytes(size) +")");
    else
      setDescription("Update "+formatUnixTimeStamp(Long.valueOf(fileName.split("\\.",3)[1])) +" ("+ Files.getReadableBytes(size) +")");
      
    new Download(url, localFile, size, fileHash).download();
    
  }
  
  /**
   * Throws IOException when the name's canonical path leaves dir, for example ../x. The trailing
   * separator keeps a sibling directory whose name merely starts with dir's name from passing the
   * prefix test.
   */
  private static File fileInDir(File dir, String name)
      throws IOException
  {
    File file = new File(dir, name);
    String base = dir.getCanonicalPath() + File.separator;
    if (!file.getCanonicalPath().startsWith(base))
      throw new IOException("Ungültiger Dateiname: " + name);
    return file;
  }
  
  /**
   * A successful, uncancelled run clears syncStarted and stores lastSync and nextSync. Any other
   * outcome sets syncError and leaves syncStarted true. execute is reset in every case.
   */
  protected void executionStopped(boolean succeeded)
  {
    if (succeeded && !isCanceled()) {
      setSyncFinished();
      setLastSync();
    }
    else {
      setSyncError();
    }
    execute=false; //sicher ist sicher!
  }
  
  private Memento getMemento()
  {
    return Application.getInstance().getMemento().getChild("syncDogRaces", true);
  }
  
  /**
   * Returns -1 when no sync has been stored yet; getNextSync works the same way.
   */
  public long getLastSync()
  {
    Long l = getMemento().getLong("lastSync");
    return l == null ? -1 : l;
  }
  
  public long getNextSync()
  {
    Long l = getMemento().getLong("nextSync");
    return l == null ? -1 : l;
  }
  
  private void setSyncStarted()
  {
    getMemento().putBoolean("syncStarted", true);
  }

  private void setSyncFinished()
  {
    getMemento().putBoolean("syncStarted", false);
  }

  public boolean isSyncStarted()
  {
    Boolean b = getMemento().getBoolean("syncStarted");
    if (b == null)
    {
      return false;
    }
    return b;
  }

  public boolean isSyncError()
  {
    Boolean b = getMemento().getBoolean("syncError");
    if (b == null)
    {
      return false;
    }
    return b;
  }
  
  private void setSyncError()
  {
    getMemento().putBoolean("syncError", true);
  }
  
  private void setSyncSuccess()
  {
    getMemento().putBoolean("syncError", false);
  }
  
  /**
   * Both values are milliseconds; with the default period, nextSync lands one day after lastSync.
   */
  private void setLastSync()
  {
    getMemento().putLong("lastSync", System.currentTimeMillis());
    long nextSync = System.currentTimeMillis() + period;
    getMemento().putLong("nextSync", nextSync);
  }
  
  /**
   * Static, so a new period applies to every instance from its next successful sync.
   */
  public static void setPeriod(long period)
  {
    ImaDogRacesTask.period = period;
  }
  
  public static long getPeriod()
  {
    return period;
  }
}
