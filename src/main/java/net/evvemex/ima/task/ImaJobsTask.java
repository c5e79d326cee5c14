/*
 * Keeps a local jobs.xml in the user's local app data in step with a server, using either one
 * complete file or a chain of diffs. asyncExecution sends a JobsRequest carrying the local file's
 * time and hash. It downloads every listed file into a temp directory, then copies or patches each
 * onto jobs.xml, and finally check recomputes the hash. A failed patch or check reruns
 * asyncExecution with complete set, and a repeat failure while complete throws. Progress is
 * reported with fireProgress calls, and sync state lives in the "syncJobs" memento child.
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

public class ImaJobsTask
    extends Task_base
{
  /**
   * True means a whole file is requested and copied. It is set by the constructor, a local hash
   * mismatch, a complete node in the reply or a retry.
   */
  private boolean complete = false;

  /**
   * Static flag shared across instances, true while a run is between asyncExecution and
   * executionStopped.
   */
  private static boolean execute = false;

  private static String ID = "__get_jobs_task__";

  /**
   * 24 * 60 * 60 * 1000 = 86400000 milliseconds, added to now for nextSync.
   */
  private static long period = 24 * 60 * 60 * 1000; //Ein Tag

  /**
   * Made lazily by download or update and reused for all files of this instance.
   */
  private File tmpDir = null;
  private File jobsFile = null;

  public ImaJobsTask()
  {
    super(ID);
    setText("Berufsliste");

    jobsFile = new File(
        Application.app_advisor().getUserData().
        getLocalAppData(), "jobs.xml");
  }

  /**
   * true forces a complete download regardless of the local file's state.
   */
  public ImaJobsTask(boolean complete)
  {
    this();
    this.complete = complete;
  }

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
    // The error flag is cleared before the run; executionStopped sets it again if the run fails.
    execute = true;
    setSyncStarted();
    setSyncSuccess();
    fireProgressStarted(1, 6);
    IMA_msg_handler h = (IMA_msg_handler) Application.getInstance().getBean(
        "jobsMessageHandler");
    InvedawebMessagingConfiguration hc = (InvedawebMessagingConfiguration) h.
        getConfiguration();
    IMA_message m = MessagingFactory.createMessage("", "", "JobsRequest");
    m.setUsername(hc.getUser());
    Element data = new Element("data");
    m.appendBodyElement(data);
    String version = Application.app_advisor().
        getVersion().version_string();
    data.setAttributeValue("imaVersion", version);
    String fileTime = null;
    String fileHash = null;
    // With no local file, the request carries neither fileTime nor fileHash.
    if (jobsFile.exists()) {
      String content = Files.readFile(jobsFile);
      // Only the first opening Result tag with attributes, such as <Result time="100" hash="x">,
      // is searched for time and hash.
      Pattern p1 = Pattern.compile("<Result[^>/]+>");
      Matcher m1 = p1.matcher(content);
      if (m1.find()) {
        String str = m1.group();
        Pattern p2 = Pattern.compile("time=\"(.*?)\"");
        Matcher m2 = p2.matcher(str);
        if (m2.find()) {
          fileTime = m2.group(1);
          data.setAttributeValue("fileTime", fileTime);
        }

        p2 = Pattern.compile("hash=\"(.*?)\"");
        m2 = p2.matcher(str);
        if (m2.find()) {
          fileHash = m2.group(1);
          data.setAttributeValue("fileHash", fileHash);

          // The hash is recomputed over the content with that tag reduced to <Result>, so the hash
          // attribute is excluded from its own input. Any mismatch switches to a complete request.
          if (! (fileHash.equals(StringUtil.md5Decode(content.replaceFirst(
              "<Result[^>/]+>", "<Result>").getBytes())))) {
            complete = true;
          }
        }
      }
    }

    if (complete) {
      data.setAttributeValue("complete", "true");
    }

    // The diff wording, with the file's time, is used only when diffs are requested and a time was
    // found.
    if (complete ||
        fileTime == null) {
      setDescription("Suche nach Berufsliste für IMA-Version " + version);
    }
    else {
      setDescription("Suche nach Berufslisten-Updates für IMA-Version " +
                     version);
      setDescription("Berufslisten-Version: " +
                     formatUnixTimeStamp(Long.valueOf(fileTime)));
    }

    // The server's reply replaces the request in m.
    m = h.message(m);

    fireProgressIncremented();

    if (isCanceled()) {
      return;
    }

    // The result is read under /message/body/jobs; an error child aborts with its text.
    Element rootElement = m.queryElement("/message/body/jobs");

    Element error = rootElement.queryElement("./error");
    if (error != null) {
      throw new RuntimeException("Berufslisten-Update fehlgeschlagen: " +
                                 error.getValue());
    }

    // If the reply has a complete node, complete becomes true whatever was asked. Otherwise diff
    // nodes are used and complete is reset to false.
    List list = rootElement.query("./complete");
    if (list == null ||
        list.size() <= 0) {
      complete = false;
      list = rootElement.query("./diff");
    }
    else {
      complete = true;
    }

    // An empty reply still leads to check, which can start a complete rerun when the local file
    // fails.
    if (list != null &&
        list.size() > 0) {
      fireProgressIncremented();

      if (isCanceled()) {
        return;
      }

      setDescription("Berufsliste herunterladen");
      // All downloads finish before any update, so a download failure never touches jobs.xml.
      for (int i = 0; i < list.size(); i++) {
        download( (Node) list.get(i));
      }

      fireProgressIncremented();

      if (isCanceled()) {
        return;
      }

      setDescription("Berufsliste aktualisieren");

      // A failed diff run restarts with complete set. When that call returns, this run goes on
      // into check with complete true.
      try {
        for (int i = 0; i < list.size(); i++) {
          update( (Node) list.get(i));
        }
      }
      catch (Exception e) {
        if (complete) { //Komplettupdate fehlgeschlagen!?
          throw new RuntimeException("Berufslisten-Update fehlgeschlagen");
        }

        complete = true;
        asyncExecution();
      }

      fireProgressIncremented();

      setDescription("Berufsliste prüfen");

      check();

      fireProgressIncremented();
    }
    else {
      setDescription("keine neue Berufsliste gefunden");

      fireProgressIncremented();

      setDescription("Berufsliste prüfen");

      check();

      fireProgressIncremented();
    }

    setDescription("fertig");

    fireProgressEnded();
  }

  /**
   * Expects Unix seconds and multiplies by 1000; for example, 60 becomes one minute after the
   * epoch.
   */
  protected String formatUnixTimeStamp(long time)
  {
    return DateUtil.formatZeit("dd.MM.yyyy HH:mm:ss", new Date(time * 1000));
  }

  /**
   * Passes only when jobs.xml exists and its hash attribute equals the recomputed hash. Otherwise
   * any existing file is deleted, then one complete rerun follows, or an exception if already
   * complete.
   */
  private void check()
      throws Throwable
  {
    if (jobsFile.exists()) {
      String content = Files.readFile(jobsFile);
      if (content != null) {
        Pattern p1 = Pattern.compile("<Result[^>/]+>");
        Matcher m1 = p1.matcher(content);
        if (m1.find()) {
          String str = m1.group();
          Pattern p2 = Pattern.compile("hash=\"(.*?)\"");
          Matcher m2 = p2.matcher(str);
          if (m2.find() &&
              m2.group(1).equals(StringUtil.md5Decode(content.replaceFirst(
              "<Result[^>/]+>", "<Result>").getBytes()))) {
            return;
          }
        }
      }

      jobsFile.delete();
    }
    if (!complete) {
      complete = true;
      asyncExecution();
      return;
    }
    throw new RuntimeException("Berufslistendatei Integritätsprüfung fehlgeschlagen");
  }

  /**
   * Complete mode copies the downloaded file over jobs.xml. Diff mode patches jobs.xml into a temp
   * file and copies that back, applying diffs one by one in reply order.
   */
  private void update(Node node)
      throws FileNotFoundException, IOException
  {
    if (node == null) {
      return;
    }

    if (tmpDir == null) {
      tmpDir = Files.createTempDir("jobs");
    }

    if (complete) {
      String fileName = node.queryValue("./file");

      Files.copyFile(fileInDir(tmpDir, fileName), jobsFile);
    }
    else {
      String fileName = node.queryValue("./file");
      File diffFile = fileInDir(tmpDir, fileName);
      // The temp target is named from StringUtil.md5Decode of the diff file name and deleted first
      // so each patch starts fresh.
      File dstFile = new File(tmpDir, StringUtil.md5Decode(fileName.getBytes()));
      dstFile.delete();
      dstFile.deleteOnExit();
      DeltaDiff.patch(diffFile, jobsFile, dstFile);

      Files.copyFile(dstFile, jobsFile);
    }
  }

  /**
   * Builds the URL as path + "/" + file, saves it in the temp directory and lets Download check it
   * against the given size and hash.
   */
  private void download(Node node)
      throws FileNotFoundException, IOException, Download_Exception
  {
    if (node == null) {
      return;
    }

    if (tmpDir == null) {
      tmpDir = Files.createTempDir("jobs");
    }

    String path = node.queryValue("./path");
    String fileName = node.queryValue("./file");
    // Long.valueOf throws NumberFormatException if size is absent or not a number.
    long size = Long.valueOf(node.queryValue("./size"));
    String fileHash = node.queryValue("./hash");
    URL url = new URL(path + "/" + fileName);
    File localFile = fileInDir(tmpDir, fileName);
    localFile.delete();
    localFile.deleteOnExit();
    // The time comes from the file name: before the first dot for a complete file, so 100.xml
    // gives 100, and the second dot-separated part for a diff, so a.100.b gives 100.
    if (complete) {
      setDescription("Komplett " +
                     formatUnixTimeStamp(Long.valueOf(fileName.split("\\.", 2)[
                                         0])) +
                     " (" + Files.getReadableBytes(size) + ")");
    }
    else {
      setDescription("Update " +
                     formatUnixTimeStamp(Long.valueOf(fileName.split("\\.", 3)[
                                         1])) +
                     " (" + Files.getReadableBytes(size) + ")");
    }

    new Download(url, localFile, size, fileHash).download();

  }

  /**
   * Rejects, with IOException, any name whose canonical path falls outside dir, such as ../x.
   */
  private static File fileInDir(File dir, String name)
      throws IOException
  {
    File file = new File(dir, name);
    // Appending the separator stops a sibling directory sharing dir's name as a prefix from
    // matching.
    String base = dir.getCanonicalPath() + File.separator;
    if (!file.getCanonicalPath().startsWith(base)) {
      throw new IOException("Ungültiger Dateiname: " + name);
    }
    return file;
  }

  /**
   * Only a successful, uncancelled run clears syncStarted and records the sync times. Otherwise
   * syncError is set. execute is reset either way.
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
    execute = false; //sicher ist sicher!
  }

  /**
   * Every sync value is read from and written to the "syncJobs" child of the application memento.
   */
  private Memento getMemento()
  {
    return Application.getInstance().getMemento().getChild("syncJobs", true);
  }

  /**
   * -1 signals that no sync time has been stored yet; getNextSync behaves the same.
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
    if (b == null) {
      return false;
    }
    return b;
  }

  public boolean isSyncError()
  {
    Boolean b = getMemento().getBoolean("syncError");
    if (b == null) {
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
   * Stores milliseconds; nextSync is now plus period, one day later by default.
   */
  private void setLastSync()
  {
    getMemento().putLong("lastSync", System.currentTimeMillis());
    long nextSync = System.currentTimeMillis() + period;
    getMemento().putLong("nextSync", nextSync);
  }

  /**
   * Static, so changing it affects all instances from their next successful sync.
   */
  public static void setPeriod(long period)
  {
    ImaJobsTask.period = period;
  }

  public static long getPeriod()
  {
    return period;
  }
}
