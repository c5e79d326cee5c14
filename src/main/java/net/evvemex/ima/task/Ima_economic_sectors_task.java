/*
 * Keeps a local sectors XML file in line with a server copy. asyncExecution sends a request with
 * the application version and, if the file exists, the time and hash read from its Result tag. The
 * server answers with one complete file or a chain of diffs: download fetches each into a temp
 * directory, then update copies the complete file or patches the local file. check re-hashes the
 * result and, on mismatch, deletes the file and reruns in complete mode once. Sync state is kept
 * in a Memento child, and the static execute flag spans each run.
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

/**
 * Updates economic sectors xml file with data from server.
 * 
 */
public class Ima_economic_sectors_task extends Task_base {
	
	/**
	 * When true the request asks for the full file and update copies instead of patching; set by
	 * the boolean constructor, a local hash mismatch, the server's reply, or a fallback after a
	 * failed patch or check.
	 */
	private boolean complete = false;
	/**
	 * Static, so one flag for all instances: true from the start of asyncExecution until
	 * executionStopped.
	 */
	private static boolean execute = false;
	
	private static String ID = "__get_economic_sectors_task__";
	/**
	 * One day in milliseconds (86,400,000), added to the current time by setLastSync to get
	 * nextSync.
	 */
	private static long period = 24 * 60 * 60 * 1000;

	/**
	 * Created on first use by download or update; every downloaded or patched file name is
	 * resolved inside it.
	 */
	private File tmpDir = null;
	private File economicSectorsFile = null;
	
	/**
	 * Constructor
	 */
	public Ima_economic_sectors_task() {
		super(ID);
		setText("Wirtschaftszweige");
		economicSectorsFile = new File(Application.app_advisor().getUserData().getLocalAppData(),"wz.xml");
	}

	/**
	 * Passing true forces a full download even when the local file's hash still matches.
	 */
	public Ima_economic_sectors_task(boolean c) {
		this();
		this.complete = c;
	}

	@Override
	public boolean isTalkable() {
		return false;
	}
	
	public static boolean isExecuted(){
		return execute;
	}
	
	@Override
	public boolean needsInternet() {
		return true;
	}
	
	@Override
	protected int getExecutionPriority() {
		return 5;
	}

	/**
	 * Executes the task asynchronous.
	 */
	@Override
	protected void asyncExecution() throws Throwable {
		execute = true;
		// Marks the run as started and clears any error left from an earlier run before any
		// network work.
		setSyncStarted();
		setSyncSuccess();
		fireProgressStarted(1, 6);

		// get message-handler from registry
		IMA_msg_handler h = (IMA_msg_handler) Application.getInstance()
				.getBean("economicSectorsMessageHandler");
		InvedawebMessagingConfiguration c = (InvedawebMessagingConfiguration) h
				.getConfiguration();

		// prepare message
		IMA_message msg = MessagingFactory.createMessage("", "",
				"WirtschaftszweigeRequest");
		// authenticate
		msg.setUsername(c.getUser());

		Element body = new Element("data");
		msg.appendBodyElement(body);

		String version = Application.app_advisor().getVersion().version_string();
		body.setAttributeValue("imaVersion", version);

		String fileTime = null;
		String fileHash = null;
		// The Result start tag is parsed by regex, not XML; the pattern needs at least one
		// attribute and no slash, so a bare or self-closing Result tag is not matched and nothing
		// is sent.
		if (economicSectorsFile.exists()) {
			String content = Files.readFile(economicSectorsFile);

			Matcher mResult = Pattern.compile("<Result[^>/]+>").matcher(content);
			if (mResult.find()){
				String str = mResult.group();
				Matcher m = Pattern.compile("time=\"(.*?)\"").matcher(str);
				if (m.find()){
					fileTime = m.group(1);
					body.setAttributeValue("fileTime", fileTime);
				}
				
				m = Pattern.compile("hash=\"(.*?)\"").matcher(str);
				if (m.find()){
					fileHash = m.group(1);
					body.setAttributeValue("fileHash", fileHash);

					// The stored hash covers the file with its Result tag stripped to "<Result>",
					// so it excludes its own attributes; a mismatch means the local file is
					// damaged and a full copy is requested.
					content = content.replaceFirst("<Result[^>/]+>", "<Result>");
					String md5Hash = StringUtil.md5Decode(content.getBytes());
					if (!fileHash.equals(md5Hash))
						complete = true;
				}
			}
		}
		if (complete) {
			body.setAttributeValue("complete", "true");
		}
		
		if (!complete && fileTime != null) {
			setDescription("Suche nach Wirtschaftszweige Updates f\u00fcr IMA-Version " + version);
			// fileTime holds seconds since the epoch, turned into a date by formatUnixTimeStamp.
			setDescription("Wirtschaftszweige-Version: " + formatUnixTimeStamp(Long.valueOf(fileTime)));
		}
		else
			setDescription("Suche nach Wirtschaftszweige f\u00fcr IMA-Version " + version);
		
		IMA_message response = h.message(msg);
		
		
		fireProgressIncremented();
		if (isCanceled()) return;

		// create xpath - expressions
		Element root = response.queryElement("/message/body/wirtschaftszweige");
		// An error element in the reply aborts the run with its text.
		Element error = root.queryElement("./error");
		if (error != null) {
			throw new RuntimeException("Wirtschaftszweige-Update fehlgeschlagen: "
					+ error.getValue());
		}

		List candis;

		// A complete element wins over diff elements; the server's choice overwrites the local
		// complete flag, which then steers download and update.
		candis = root.query("./complete");
		if (candis != null && candis.size() > 0) {
			complete = true;
		}
		else {
			complete = false;
			
			candis = root.query("./diff");
		}
		
		if (candis != null && candis.size() > 0) {
			fireProgressIncremented();
			if (isCanceled()) return;
			
			setDescription(("Wirtschaftszweige herunterladen"));
			// Every candidate is downloaded before any is applied, so a failed download leaves the
			// local file untouched.
			for (int i = 0; i < candis.size(); i++) {
				download((Node) candis.get(i));
			}
			
			fireProgressIncremented();
			if (isCanceled()) return;

			setDescription(("Wirtschaftszweige aktualisieren"));
			// Diffs are applied in the order returned, each patching the file written by the one
			// before.
			int i = 0;
			try {
				for (; i < candis.size(); i++) {
					update((Node) candis.get(i));
				}
			} 
			catch (Exception e){
				if (complete)
					throw new RuntimeException("Wirtschaftszweige-Update fehlgeschlagen");
				else {
					complete = true;
					asyncExecution();
				}
			}

			fireProgressIncremented();
			setDescription("Wirtschaftszweige pr\u00fcfen");
			// Verifies the file even when nothing was downloaded, so a damaged file is caught on
			// every run.
			check();
			fireProgressIncremented();
		} 
		else {
			setDescription("Keine neuen Wirtschaftszweige gefunden");
			
			fireProgressIncremented();
			setDescription("Wirtschaftszweige pr\u00fcfen");
			check();
			fireProgressIncremented();
		}
		
		setDescription("Fertig");
		fireProgressEnded();
	}

	/**
	 * l is in seconds and is scaled to milliseconds, e.g. 1000000000 becomes new
	 * Date(1000000000000L).
	 */
	protected String formatUnixTimeStamp(long l) {
		return DateUtil.formatZeit("dd.MM.yyyy HH:mm:ss", new Date(l * 1000));
	}
	
	/**
	 * Returns quietly only if the file's stored hash matches its content; otherwise deletes any
	 * file and reruns once in complete mode, throwing if complete mode was already used. A missing
	 * file counts as a failure too.
	 */
	private void check() throws Throwable {
		if (economicSectorsFile.exists()){
			String content = Files.readFile(economicSectorsFile);
			// A null read is handled like a hash mismatch and leads to deletion.
			if (content != null){
				Matcher mResult = Pattern.compile("<Result[^>/]+>").matcher(content);
				if (mResult.find()){
					String str = mResult.group();
					Matcher m = Pattern.compile("hash=\"(.*?)\"").matcher(str);
					if (m.find()){
						String fileHash = m.group(1);
						content = content.replaceFirst("<Result[^>/]+>", "<Result>");
						String md5Hash = StringUtil.md5Decode(content.getBytes());
						if (fileHash.equals(md5Hash))
							return;
					}
				}
			}
			economicSectorsFile.delete();
		}
		
		if (!complete){
			complete = true;
			asyncExecution();
		}
		else
			throw new RuntimeException("Wirtschaftszweigedatei Integrit\u00e4tspr\u00fcfung fehlgeschlagen");
	}

	/**
	 * Updates economic sectors descriptions with Node representation of a diff.
	 *
	 * @param candi 
	 */
	private void update(Node candi) throws FileNotFoundException, IOException {
		if (candi != null) {
			
			if (tmpDir == null)
				tmpDir = Files.createTempDir("economicsectors");
			
			// The complete file replaces the local file outright; a diff is first patched into a
			// separate temp file, so the local file is only overwritten once the patch has
			// finished.
			if (complete){
				String fileDiff = candi.queryValue("./file");
				File diffFile = resolveTmpFile(fileDiff);
				
				Files.copyFile(diffFile, economicSectorsFile);
			}
			else {
				String fileDiff = candi.queryValue("./file"); 
				File diffFile = resolveTmpFile(fileDiff);
				// Named by the MD5 of the diff name so it cannot clash with the downloaded diff in
				// the same directory.
				File tmpFile = new File(tmpDir, StringUtil.md5Decode(fileDiff.getBytes()));
				
				tmpFile.delete();
				tmpFile.deleteOnExit();
				
				DeltaDiff.patch(diffFile, economicSectorsFile, tmpFile);
				
				Files.copyFile(tmpFile, economicSectorsFile);
			}
		}
	}
	
	private void download(Node candi) throws FileNotFoundException, IOException, Download_Exception {
		if (candi != null) {
			
			if (tmpDir == null)
				tmpDir = Files.createTempDir("economicsectors");
			
			// Each candidate node carries path, file, size and hash children; the URL is path plus
			// "/" plus file.
			String pathDiff = candi.queryValue("./path");
			String fileDiff = candi.queryValue("./file");
			// A non-numeric size throws NumberFormatException and ends the run.
			long lenDiff = Long.valueOf(candi.queryValue("./size")).longValue();
			String md5Diff = candi.queryValue("./hash");
			URL	source = new URL(pathDiff + "/" + fileDiff);
			File target = resolveTmpFile(fileDiff);
			
			// Removes leftovers from an earlier attempt and schedules removal when the JVM exits.
			target.delete();
			target.deleteOnExit();
			
			// A complete file name starts with its timestamp, e.g. "1500000000.xml" gives
			// 1500000000; a diff name carries it in its second dot-separated part, e.g.
			// "a.1500000000.x" gives split("\\.", 3)[1] = "1500000000".
			if (complete)
				setDescription("Komplett " + formatUnixTimeStamp(Long.valueOf(fileDiff.split("\\.", 2)[0])) + " (" + Files.getReadableBytes(lenDiff) + ")");
			else
				setDescription("Update " + formatUnixTimeStamp(Long.valueOf(fileDiff.split("\\.", 3)[1])) + " (" + Files.getReadableBytes(lenDiff) + ")" );
			
			// Download receives the expected length and hash from the server's entry.
			new Download(source, target, lenDiff, md5Diff).download();
		}
	}
	
	/**
	 * Rejects names whose canonical path leaves tmpDir, e.g. "../wz.xml" throws IOException; the
	 * trailing separator stops a sibling directory whose name merely starts with tmpDir's name
	 * from passing.
	 */
	private File resolveTmpFile(String name) throws IOException {
		File file = new File(tmpDir, name);
		String base = tmpDir.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(base))
			throw new IOException("Ung\u00fcltiger Dateiname: " + name);
		return file;
	}
	
	@Override
	protected void executionStopped(boolean success) {
		// A cancelled run counts as an error; syncStarted is cleared only on success, so it stays
		// true after a failure.
		if (!success || isCanceled()){
			setSyncError();
		}
		else {
			setSyncFinished();
			setLastSync();
		}
		
		execute = false;
	}

	/**
	 * Every sync key of this task sits under the child "syncEconomicSectors".
	 */
	private Memento getMemento(){
		return Application
				.getInstance().getMemento()
				.getChild("syncEconomicSectors", true);
	}

	/**
	 * @return time of last sync
	 */
	public long getLastSync() {
		// Milliseconds since the epoch, or -1 if no sync has been recorded.
		Long date = getMemento().getLong("lastSync");
		return date == null ? -1 : date.longValue();
	}

	/**
	 * @return time of next sync
	 */
	public long getNextSync() {
		Long date = getMemento().getLong("nextSync");
		return date == null ? -1 : date.longValue();
	}

	private void setSyncStarted() {
		getMemento().putBoolean("syncStarted", true);
	}

	private void setSyncFinished() {
		getMemento().putBoolean("syncStarted", false);
	}
	
	public boolean isSyncStarted(){
		Boolean started = getMemento().getBoolean("syncStarted");
		return started == null ? false : started.booleanValue();
	}

	public boolean isSyncError(){
		Boolean error = getMemento().getBoolean("syncError");
		return error == null ? false : error.booleanValue();
	}
	private void setSyncError() {
		getMemento().putBoolean("syncError", true);
	}

	private void setSyncSuccess() {
		getMemento().putBoolean("syncError", false);
	}

	/**
	 * nextSync is lastSync plus period, e.g. one day later with the default period.
	 */
	private void setLastSync() {
		Date date = new Date();
		getMemento().putLong("lastSync", date.getTime());
		date.setTime(date.getTime() + period);
		getMemento().putLong("nextSync", date.getTime());
	}

	/**
	 * Static, so it applies to all instances and takes effect at the next successful sync.
	 */
	public static void setPeriod(long _period) {
		period = _period;
	}

	public static long getPeriod() {
		return period;
	}

}
