/*
 * Keeps a local lexicon XML file in sync with a server, either by replacing it completely or by
 * applying diffs. asyncExecution sends the local file's timestamp and hash in a LexikonRequest and
 * downloads every complete or diff entry in the response into a temporary directory. It then
 * installs them through update and verifies the result through check. A failed diff installation
 * or a failed check reruns asyncExecution with complete set, and a failure in a complete run
 * throws. Start, error and sync times are kept in the application memento under "syncLexikon",
 * written at the start and in executionStopped.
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
 * Task zum Herunterladen und Aktualisieren der Lexikon-Datei
 * (komplett oder per Diff).
 */
public class ImaLexikonTask extends Task_base {

	/**
	 * When true, the request asks for a full file and update copies it instead of patching. It is
	 * set by the constructor, forced by a hash mismatch, and overwritten from the server's
	 * response.
	 */
	private boolean complete = false;
	
	/**
	 * Static, so it is shared by all instances: true from the start of asyncExecution until
	 * executionStopped.
	 */
	private static boolean execute = false;
	private static String ID = "__get_lexikon_task__";

	/* Lexikon-Synchronisations-Periode */
	private static long period = 24 * 60 * 60 * 1000;
	
	/* Download-Ziel-Verzeichnis */
	private File tmpDir = null;
	
	/* Ziel-Datei */
	private File lexFile = null;
	
	public ImaLexikonTask() {
		super(ID);
		setText("Lexikon");
		// Every read, check and install uses lexikon.xml in the user's local application data
		// directory.
		lexFile = new File(Application.app_advisor().getUserData().getLocalAppData(), "lexikon.xml");
	}
	
	/**
	 * Passing true requests a full file from the first request on.
	 */
	public ImaLexikonTask(boolean complete) {
		this();
		this.complete = complete;
	}
	
	@Override
	public boolean isTalkable() {
		return false;
	}
	
	public static boolean isExecuted() {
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

	@Override
	protected void asyncExecution() throws Throwable {
		
		// Sync state is marked started and error-free before any network work, so that
		// executionStopped can turn it into error or finished.
		execute = true;
		setSyncStarted();
		setSyncSuccess();
		
		fireProgressStarted(1, 6);
		
		IMA_msg_handler handler = null;
		handler =(IMA_msg_handler) Application.getInstance().getBean("lexikonMessageHandler");
		
		InvedawebMessagingConfiguration config = (InvedawebMessagingConfiguration) handler.getConfiguration();
		
		IMA_message req_msg = MessagingFactory.createMessage("", "", "LexikonRequest");
		req_msg.setUsername(config.getUser());
		
		Element element = new Element("data");
		req_msg.appendBodyElement(element);
		
		String imaVersion = Application.app_advisor().getVersion().version_string();
		element.setAttributeValue("imaVersion", imaVersion);
		
		String time = null;
		String hash = null;
		
		// Without a local file, neither fileTime nor fileHash is sent and time stays null, which
		// selects the first description below.
		if(lexFile.exists()) {
			String result = Files.readFile(lexFile);
			// This matches the opening Result tag only when it has at least one character other
			// than '>' or '/'. A bare or self-closing Result tag therefore sends no time or hash.
			Matcher m = Pattern.compile("<Result[^>/]+>").matcher(result);
			if(m.find()) {
				String r = m.group();
				m = Pattern.compile("time=\"(.*?)\"").matcher(r);
				if(m.find()) {
					time = m.group(1);
					element.setAttributeValue("fileTime", time);
				}
				m = Pattern.compile("hash=\"(.*?)\"").matcher(r);
				if(m.find()) {
					hash = m.group(1);
					element.setAttributeValue("fileHash", hash);
					// Hash bezieht sich auf den Inhalt mit attributlosem Result-Tag
					if(!hash.equals(StringUtil.md5Decode(result.replaceFirst("<Result[^>/]+>", "<Result>").getBytes()))) {
						// A local file whose stored hash no longer matches its content cannot
						// serve as a diff base, so a complete file is requested.
						complete = true;
					}
				}
			}
		}
		
		if(complete) {
			element.setAttributeValue("complete", "true");
		}
		
		if(complete || time == null) {
			setDescription("Suche nach Lexikon für IMA-Version " + imaVersion);
		} else {
			setDescription("Suche nach Lexikon-Updates für IMA-Version " + imaVersion);
			// time holds Unix seconds, which Long.valueOf parses; a non-numeric attribute throws
			// NumberFormatException.
			setDescription("Lexikon-Version: " + formatUnixTimeStamp(Long.valueOf(time)));
		}
		
		IMA_message rsp_msg = handler.message(req_msg);
		fireProgressIncremented();
		if(isCanceled()) return;
		
		Element lexikon  = rsp_msg.queryElement("/message/body/lexikon");
		Element error_element = lexikon.queryElement("./error");
		if (error_element != null) {
			throw new RuntimeException("Lexikon-Update fehlgeschlagen: " + error_element.getValue());
		}
		// Complete entries win over diffs, and the complete flag is reset to match whatever the
		// server sent.
		List<Node> updates = lexikon.query("./complete");
		if(updates == null || updates.size() <= 0) {
			updates = lexikon.query("./diff");
			complete = false;
		} else complete = true;
		
		if(updates != null && updates.size() > 0) {
			
			fireProgressIncremented();
			if(isCanceled()) return;
			
			setDescription("Lexikon herunterladen");
			
			// All entries are downloaded before any is installed, so a failing download throws
			// with the lexicon untouched.
			for (int i=0; i<updates.size(); i++) download(updates.get(i));
			
			fireProgressIncremented();
			if(isCanceled()) return;
			
			setDescription("Lexikon aktualisieren");
			
			try {
				for (int i=0; i<updates.size(); i++) update(updates.get(i));
			} catch(Exception e) {
				// If a diff fails to apply, the task reruns with complete set. A failure while
				// installing a complete file has no further fallback.
				if(complete) {
					throw new RuntimeException("Lexikon-Update fehlgeschlagen");
				}
				complete = true;
				asyncExecution();
			}
			
			fireProgressIncremented();
			
			setDescription("Lexikon prüfen");
			
			// check may itself rerun asyncExecution or throw.
			check();
			
			fireProgressIncremented();
			
		} else {
			
			setDescription("keine neues Lexikon gefunden");
			
			fireProgressIncremented();
			
			setDescription("Lexikon prüfen");
			
			check();
			
			fireProgressIncremented();
			
		}
		
		setDescription("fertig");
		
		fireProgressEnded();
	}
	
	/**
	 * Takes seconds, as found in file names and the time attribute; for example, 1700000000
	 * becomes 1700000000000 ms before formatting.
	 */
	protected String formatUnixTimeStamp(long time) {
		return DateUtil.formatZeit("dd.MM.yyyy HH:mm:ss", new Date(time * 1000));
	}
	
	/**
	 * Recomputes the MD5 of the lexicon with its Result tag stripped of attributes and compares it
	 * to the tag's hash attribute. A missing file, an unmatched tag or a mismatch counts as
	 * failure. On failure the file is deleted; a diff run then retries as a complete run, and a
	 * complete run throws.
	 */
	private void check() throws Throwable {
		
		boolean ok = false;
		
		if(lexFile.exists()) {
			String result = Files.readFile(lexFile);
			if(result != null) {
				Matcher m = Pattern.compile("<Result[^>/]+>").matcher(result);
				if(m.find()) {
					String r = m.group();
					m = Pattern.compile("hash=\"(.*?)\"").matcher(r);
					if(m.find()) {
						String hash = m.group(1);
						if(hash.equals(StringUtil.md5Decode(result.replaceFirst("<Result[^>/]+>", "<Result>").getBytes()))) {
							ok = true;
						}
					}
				}
			}
			if(!ok) {
				lexFile.delete();
			}
		}
		
		if(!ok && !complete) {
			complete = true;
			asyncExecution();
		} else if(!ok) {
			throw new RuntimeException("Lexikondatei Integritätsprüfung fehlgeschlagen");
		}
		
	}
	
	private void update(Node update) throws FileNotFoundException, IOException {
		if(update == null) return;
		if(tmpDir == null) tmpDir = Files.createTempDir("lexikon");
		if(complete) {
			String file = update.queryValue("./file");
			Files.copyFile(resolve(tmpDir, file), lexFile);
		} else {
			String file = update.queryValue("./file");
			File ziel = resolve(tmpDir, file);
			// The scratch file in tmpDir is named after the MD5 of the diff's file name. It is
			// deleted first so no earlier output is reused, and it is removed again when the JVM
			// exits.
			File dest = new File(tmpDir, StringUtil.md5Decode(file.getBytes()));
			dest.delete();
			dest.deleteOnExit();
			// DeltaDiff.patch is given the downloaded diff, the current lexicon and the scratch
			// file. The lexicon is overwritten only after patch returns.
			DeltaDiff.patch(ziel, lexFile, dest);
			Files.copyFile(dest, lexFile);
		}
	}
	
	/**
	 * Fetches one entry from path + "/" + file into tmpDir and hands the expected size and hash to
	 * Download.
	 */
	private void download(Node update) throws FileNotFoundException, IOException, Download_Exception {
		
		if(update == null) return;
		
		if(tmpDir == null) tmpDir = Files.createTempDir("lexikon");
		
		String path = update.queryValue("./path");
		String file = update.queryValue("./file");
		// The size element must be present and numeric, or Long.valueOf throws.
		long size =  Long.valueOf(update.queryValue("./size"));
		String hash = update.queryValue("./hash");
		
		URL url = new URL(path + "/" + file);
		File ziel = resolve(tmpDir, file);
		
		ziel.delete();
		ziel.deleteOnExit();
		
		if(complete) {
			// File names carry a seconds timestamp. For a complete entry it is the part before the
			// first dot, e.g. "1700000000.xml" gives 1700000000. For a diff it is the second
			// dot-separated part, e.g. "x.1700000000.diff" gives 1700000000.
			setDescription("Komplett " + formatUnixTimeStamp(Long.valueOf(file.split("\\.", 2)[0])) + " (" + Files.getReadableBytes(size) + ")");
		} else {
			setDescription("Update " + formatUnixTimeStamp(Long.valueOf(file.split("\\.", 3)[1])) + " (" + Files.getReadableBytes(size) + ")");
		}
		
		Download d = new Download(url, ziel, size, hash);
		
		d.download();
	}
	
	/**
	 * Throws IOException unless the canonical path lies strictly inside the canonical base. "../x"
	 * is rejected, and so are names that resolve to the base itself, such as ".", which keeps
	 * server-supplied names inside the given directory.
	 */
	private static File resolve(File base, String name) throws IOException {
		File f = new File(base, name);
		File canonicalBase = base.getCanonicalFile();
		File canonical = f.getCanonicalFile();
		if(canonical.equals(canonicalBase) || !canonical.toPath().startsWith(canonicalBase.toPath())) {
			throw new IOException("Ungültiger Dateiname: " + name);
		}
		return f;
	}
	
	@Override
	protected void executionStopped(boolean ok) {
		// A failed or canceled run sets syncError and leaves syncStarted true. Only a successful
		// run clears syncStarted and records the sync times.
		if(!ok || isCanceled()) {
			setSyncError();
		} else {
			// Datum merken
			setSyncFinished();
			setLastSync();
		}
		execute = false;
	}
	
	private Memento getMemento() {
		return Application.getInstance().getMemento().getChild("syncLexikon", true);
	}
	
	/**
	 * Returns -1 if nothing was ever stored, otherwise the epoch milliseconds written by
	 * setLastSync.
	 */
	public long getLastSync() {
		Long time = getMemento().getLong("lastSync");
		return (time == null)?-1:time;
	}
	
	public long getNextSync() {
		Long time = getMemento().getLong("nextSync");
		return (time == null)?-1:time;
	}
	
	private void setSyncStarted() {
		getMemento().putBoolean("syncStarted", true);
	}
	
	private void setSyncFinished() {
		getMemento().putBoolean("syncStarted", false);
	}
	
	public boolean isSyncStarted() {
		Boolean started = getMemento().getBoolean("syncStarted");
		return (started == null)?false:started;
	}
	
	public boolean isSyncError() {
		Boolean started = getMemento().getBoolean("syncError");
		return (started == null)?false:started;
	}
	
	private void setSyncError() {
		getMemento().putBoolean("syncError", true);
	}
	
	private void setSyncSuccess() {
		getMemento().putBoolean("syncError", false);
	}
	
	private void setLastSync() {
		getMemento().putLong("lastSync", System.currentTimeMillis());
		// With the default period of 24*60*60*1000 = 86400000 ms, nextSync lies one day after
		// lastSync.
		long next = System.currentTimeMillis() + period;
		getMemento().putLong("nextSync", next);
	}
	
	/**
	 * period is static, so a change applies to all instances from their next successful run.
	 */
	public static void setPeriod(long time) {
		period = time;
	}
	
	public static long getPeriod() {
		return period;
	}
}
